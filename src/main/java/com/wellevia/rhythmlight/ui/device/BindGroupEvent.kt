/*
 * Carries a group id and a newly bound device over EventBus.
 */
package com.wellevia.rhythmlight.ui.device

class BindGroupEvent(val groupId: Int, val device: MsDevice)
