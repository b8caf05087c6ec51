/*
 * Pairs an MsDevice with a mutable picked flag, unpicked by default.
 */
package com.wellevia.rhythmlight.ui.device

class DeviceViewBean(val device: MsDevice, var isPicked : Boolean = false)
