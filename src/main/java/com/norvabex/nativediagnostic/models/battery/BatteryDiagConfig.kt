/*
 * Describes how a battery diagnostic run should be set up: its charge-drain range, minimum
 * starting charge, health thresholds, drain style, the hardware used to drain the battery and
 * where results are filed. Instances come only from BatteryDiagConfigBuilder, which starts from
 * defaults, takes chained setter calls and fills in default hardware in build(). The finished
 * config exposes read-only values and is Serializable so it can be passed along as a whole.
 */
package com.norvabex.nativediagnostic.models.battery

import java.io.Serializable

/**
 * The constructor is private, so build() is the only way to get an instance and its hardware
 * defaulting always runs first.
 */
class BatteryDiagConfig private constructor(batteryDiagConfigBuilder: BatteryDiagConfigBuilder) :
    Serializable {
    /**
     * These are the components that can be listed as drain sources in hardwareComponents.
     */
    enum class HardwareComponent {
        WHITESCREEN, FLASHLIGHT, CPU, GPS, WIFI, BLUETOOTH, CAMERA
    }

    enum class DrainType {
        CONSTANT, PERIODIC, HYBRID
    }

    val socDrainRange: Int // default 5
    val minimumSocLevel: Int // default 25
    val isQuickTest: Boolean
    val goodSohThreshold: Int // default 80
    val mediumSohThreshold: Int // default 50
    val drainType: DrainType
    val hardwareComponents: List<HardwareComponent>?
    private val performBothTest: Boolean
    val s3BucketFolder: String // S3 bucket folder
    val drainTestApproach: String

    // private constructor for the builders internal use only.
    init {
        // Every value is read from the builder once here, so builder setter calls made after
        // build() do not change the scalar fields of this config.
        drainType = batteryDiagConfigBuilder.drainType
        socDrainRange = batteryDiagConfigBuilder.socDrainRange
        minimumSocLevel = batteryDiagConfigBuilder.minimumSocLevel
        isQuickTest = batteryDiagConfigBuilder.quickTest
        performBothTest = batteryDiagConfigBuilder.performBothTest
        goodSohThreshold = batteryDiagConfigBuilder.goodSohThreshold
        mediumSohThreshold = batteryDiagConfigBuilder.mediumSohThreshold
        hardwareComponents = batteryDiagConfigBuilder.hardwareComponents
        s3BucketFolder = batteryDiagConfigBuilder.s3BucketFolder
        drainTestApproach = batteryDiagConfigBuilder.drainTestApproach
    }

    fun performBothTest(): Boolean {
        return performBothTest
    }

    /**
     * quickTest is the only required argument. Every other field starts at the default noted
     * beside it, and each setter returns the builder so calls can be chained before build().
     */
    class BatteryDiagConfigBuilder(val quickTest: Boolean) {
        var socDrainRange = 5 // default 5
        var minimumSocLevel = 25 // default 25
        var goodSohThreshold = 80 // default 80
        var mediumSohThreshold = 50 // default 50
        var drainType = DrainType.CONSTANT // default CONSTANT
        /**
         * A null list means no component was chosen; build() replaces null with a default list.
         */
        var hardwareComponents: MutableList<HardwareComponent>? = null
        var performBothTest = false
        var s3BucketFolder = "TestAPK/" // S3 bucket folder, default "TestAPK/"
        var drainTestApproach = "Combined" // default "Combined"

        fun performBothTest(performBothTest: Boolean): BatteryDiagConfigBuilder {
            this.performBothTest = performBothTest
            return this
        }
        // optional parameters

        fun setS3BucketFolder(s3BucketFolder: String): BatteryDiagConfigBuilder {
            // Setter for the S3 bucket folder
            this.s3BucketFolder = s3BucketFolder
            return this
        }

        fun setDrainTestApproach(drainTestApproach: String): BatteryDiagConfigBuilder {
            // Setter for drainTestApproach
            this.drainTestApproach = drainTestApproach
            return this
        }

        fun setDrainType(drainType: DrainType): BatteryDiagConfigBuilder {
            this.drainType = drainType
            return this
        }

        fun setSocDrainRange(socDrainRange: Int): BatteryDiagConfigBuilder {
            this.socDrainRange = socDrainRange
            return this
        }

        fun setMinimumSocLevel(minimumSocLevel: Int): BatteryDiagConfigBuilder {
            this.minimumSocLevel = minimumSocLevel
            return this
        }

        fun setGoodSohThreshold(goodSohThreshold: Int): BatteryDiagConfigBuilder {
            this.goodSohThreshold = goodSohThreshold
            return this
        }

        fun setMediumSohThreshold(mediumSohThreshold: Int): BatteryDiagConfigBuilder {
            this.mediumSohThreshold = mediumSohThreshold
            return this
        }

        /**
         * The list is created on the first call. Later calls append to it, and adding the same
         * component twice keeps both entries.
         */
        fun addHardwareComponent(hardwareComponent: HardwareComponent): BatteryDiagConfigBuilder {
            if (this.hardwareComponents == null) {
                this.hardwareComponents = ArrayList()
            }
            hardwareComponents!!.add(hardwareComponent)
            return this
        }

        /**
         * If addHardwareComponent was never called, the list becomes [WHITESCREEN, FLASHLIGHT].
         * One call with CPU gives just [CPU], because defaults are only used when the list is
         * null.
         */
        fun build(): BatteryDiagConfig {
            if (this.hardwareComponents == null) {
                hardwareComponents = ArrayList<HardwareComponent>().apply {
                    add(HardwareComponent.WHITESCREEN)
                    add(HardwareComponent.FLASHLIGHT)
                }
            }
            return BatteryDiagConfig(this)
        }
    }
}
