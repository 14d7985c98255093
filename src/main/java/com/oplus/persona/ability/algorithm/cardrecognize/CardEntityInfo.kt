/*
 * Holds card fields as sixteen nullable strings, which Gson maps from snake_case JSON keys and
 * which can cross process boundaries as a Parcelable. Data leaves through writeToParcel and comes
 * back through the CREATOR companion, which calls the Parcel constructor. Both walk the same
 * sixteen fields in the same order. The hand-written equals and hashCode cover those same fields,
 * so equal instances hash alike, and toString prints one field per line.
 */
package com.oplus.persona.ability.algorithm.cardrecognize

import android.os.Parcel
import android.os.Parcelable
import androidx.annotation.Keep
import com.google.gson.annotations.SerializedName

/**
 * 卡片实体信息
 *
 */
@Keep
data class CardEntityInfo(
    var name: String? = null,
    /** 身份证号 */
    @SerializedName("id_card_number") var idCardNumber: String? = null,

    /** 身份证有效期 */
    @SerializedName("id_card_validity_period") var idCardValidityPeriod: String? = null,

    /** 驾驶证号 */
    @SerializedName("driving_license_number") var drivingLicenseNumber: String? = null,

    /** 驾驶证档案编号 */
    @SerializedName("driving_license_file_number") var drivingLicenseFileNumber: String? = null,

    /** 车辆牌号 */
    @SerializedName("vehicle_license_plate_number") var vehicleLicensePlateNumber: String? = null,

    /** 车辆发动机号 */
    @SerializedName("vehicle_engine_number") var vehicleEngineNumber: String? = null,

    /** 车辆识别码 */
    @SerializedName("vehicle_identification_code") var vehicleIdentificationCode: String? = null,

    /** 护照号 */
    @SerializedName("passport_number") var passportNumber: String? = null,

    /** 护照签发地 */
    @SerializedName("passport_issue_place") var passportIssuePlace: String? = null,

    /** 护照有效期 */
    @SerializedName("passport_expiry_date") var passportExpiryDate: String? = null,

    /** 港澳通行证号 */
    @SerializedName("hk_macau_pass_number") var hkMacauPassNumber: String? = null,

    /** 港澳通行证有效期 */
    @SerializedName("hk_macau_pass_validity") var hkMacauPassValidity: String? = null,

    /** 港澳通行证签发地 */
    @SerializedName("hk_macau_pass_issue_place") var hkMacauPassIssuePlace: String? = null,

    /** 银行卡名称 */
    @SerializedName("bank_card_name") var bankCardName: String? = null,

    /** 银行卡号 */
    @SerializedName("bank_card_number") var bankCardNumber: String? = null,
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<CardEntityInfo> {
        /**
         * Built from three positional arguments, so only name, idCardNumber and
         * idCardValidityPeriod are set; the other thirteen fields keep their null defaults.
         */
        private val DEFAULT_CARD_ENTITY_INFO = CardEntityInfo("default01", "00001", "20300101")

        /**
         * Delegates to the secondary constructor, which reads the fields back in the order
         * writeToParcel wrote them.
         */
        override fun createFromParcel(parcel: Parcel) =
            CardEntityInfo(parcel)

        /**
         * Returns an array of the requested size with every slot null, for the Parcel machinery to
         * fill.
         */
        override fun newArray(size: Int): Array<CardEntityInfo?> =
            arrayOfNulls(size)
    }

    /**
     * No file descriptors or other special objects are written, so the content bitmask is 0.
     */
    override fun describeContents() = 0

    /**
     * trimMargin removes everything up to and including each leading '|' and drops the blank first
     * and last lines. The text therefore starts with "CardEntityInfo(" and lists each field on its
     * own line, indented by two spaces.
     */
    override fun toString() = """
        |CardEntityInfo(
        |  name=$name,
        |  idCardNumber=$idCardNumber,
        |  idCardValidityPeriod=$idCardValidityPeriod,
        |  drivingLicenseNumber=$drivingLicenseNumber,
        |  drivingLicenseFileNumber=$drivingLicenseFileNumber,
        |  vehicleLicensePlateNumber=$vehicleLicensePlateNumber,
        |  vehicleEngineNumber=$vehicleEngineNumber,
        |  vehicleIdentificationCode=$vehicleIdentificationCode,
        |  passportNumber=$passportNumber,
        |  passportIssuePlace=$passportIssuePlace,
        |  passportExpiryDate=$passportExpiryDate,
        |  hkMacauPassNumber=$hkMacauPassNumber,
        |  hkMacauPassValidity=$hkMacauPassValidity,
        |  hkMacauPassIssuePlace=$hkMacauPassIssuePlace,
        |  bankCardName=$bankCardName,
        |  bankCardNumber=$bankCardNumber
        |)
    """.trimMargin()

    /**
     * Compares all sixteen fields with null-safe !=, so two instances whose fields are all null
     * are equal; the reference check lets the same object skip the field walk.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is CardEntityInfo) return false

        if (name != other.name) return false
        if (idCardNumber != other.idCardNumber) return false
        if (idCardValidityPeriod != other.idCardValidityPeriod) return false
        if (drivingLicenseNumber != other.drivingLicenseNumber) return false
        if (drivingLicenseFileNumber != other.drivingLicenseFileNumber) return false
        if (vehicleLicensePlateNumber != other.vehicleLicensePlateNumber) return false
        if (vehicleEngineNumber != other.vehicleEngineNumber) return false
        if (vehicleIdentificationCode != other.vehicleIdentificationCode) return false
        if (passportNumber != other.passportNumber) return false
        if (passportIssuePlace != other.passportIssuePlace) return false
        if (passportExpiryDate != other.passportExpiryDate) return false
        if (hkMacauPassNumber != other.hkMacauPassNumber) return false
        if (hkMacauPassValidity != other.hkMacauPassValidity) return false
        if (hkMacauPassIssuePlace != other.hkMacauPassIssuePlace) return false
        if (bankCardName != other.bankCardName) return false
        if (bankCardNumber != other.bankCardNumber) return false

        return true
    }

    /**
     * Folds the sixteen fields with the usual 31 multiplier; hashCode on a null String? yields 0,
     * and Int overflow wraps. For example, with only name set to a string hashing to h, the result
     * is h times 31 to the fifteenth power, modulo 2^32. The fields used here must stay within
     * those equals compares, so equal objects keep equal hashes.
     */
    override fun hashCode(): Int {
        var result = name.hashCode()
        result = 31 * result + idCardNumber.hashCode()
        result = 31 * result + idCardValidityPeriod.hashCode()
        result = 31 * result + drivingLicenseNumber.hashCode()
        result = 31 * result + drivingLicenseFileNumber.hashCode()
        result = 31 * result + vehicleLicensePlateNumber.hashCode()
        result = 31 * result + vehicleEngineNumber.hashCode()
        result = 31 * result + vehicleIdentificationCode.hashCode()
        result = 31 * result + passportNumber.hashCode()
        result = 31 * result + passportIssuePlace.hashCode()
        result = 31 * result + passportExpiryDate.hashCode()
        result = 31 * result + hkMacauPassNumber.hashCode()
        result = 31 * result + hkMacauPassValidity.hashCode()
        result = 31 * result + hkMacauPassIssuePlace.hashCode()
        result = 31 * result + bankCardName.hashCode()
        result = 31 * result + bankCardNumber.hashCode()
        return result
    }

    /**
     * Reads exactly sixteen strings in declaration order; a null written by writeString comes back
     * as null. Adding, removing or reordering a field means changing this list and writeToParcel
     * together, or values land in the wrong properties.
     */
    constructor(parcel: Parcel) : this(
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()
    )

    /**
     * Writes the fields in declaration order, name first and bankCardNumber last, which is the
     * order the Parcel constructor reads them.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(name)
        parcel.writeString(idCardNumber)
        parcel.writeString(idCardValidityPeriod)
        parcel.writeString(drivingLicenseNumber)
        parcel.writeString(drivingLicenseFileNumber)
        parcel.writeString(vehicleLicensePlateNumber)
        parcel.writeString(vehicleEngineNumber)
        parcel.writeString(vehicleIdentificationCode)
        parcel.writeString(passportNumber)
        parcel.writeString(passportIssuePlace)
        parcel.writeString(passportExpiryDate)
        parcel.writeString(hkMacauPassNumber)
        parcel.writeString(hkMacauPassValidity)
        parcel.writeString(hkMacauPassIssuePlace)
        parcel.writeString(bankCardName)
        parcel.writeString(bankCardNumber)
    }
}
