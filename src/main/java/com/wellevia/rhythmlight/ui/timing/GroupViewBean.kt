/*
 * Pairs an MsGroup with whether it is picked; isPicked starts false.
 */
package com.wellevia.rhythmlight.ui.timing

import com.wellevia.rhythmlight.ui.device.MsGroup

class GroupViewBean(val group: MsGroup, var isPicked: Boolean = false)
