/*
 * Names a timing target as either a group or a device; type tells which lateinit field is set, and
 * reading the other one throws.
 */
package com.wellevia.rhythmlight.ui.timing

import com.wellevia.rhythmlight.ui.device.MsDevice
import com.wellevia.rhythmlight.ui.device.MsGroup
import com.wellevia.rhythmlight.util.JsonStringBean

/**
 * The primary constructor leaves both fields unset until assigned.
 */
class TimingTarget(val type: TargetType) : JsonStringBean() {
    lateinit var group: MsGroup
    lateinit var device: MsDevice

    constructor(group: MsGroup) : this(TargetType.GROUP) {
        this.group = group
    }

    constructor(device: MsDevice) : this(TargetType.DEVICE) {
        this.device = device
    }

    enum class TargetType{
        DEVICE,
        GROUP
    }
}
