/*
 * Agreement configuration that Gson parses from the config endpoint. It looks up the terms page
 * and the privacy page by agreement type, and it is Parcelable so it can travel in a Bundle or an
 * Intent. The parcel layout is three strings, one byte for the upload flag, a count, then a type
 * and url pair for each agreement.
 */
package com.xd.intl.common.entities;

import android.os.Parcel;
import android.os.Parcelable;

import com.xd.intl.common.bean.XDGAgreement;

import java.util.ArrayList;
import java.util.List;

/**
 * The agreements of a region and their version, as the server sends them.
 */
public class AgreementConfig implements Parcelable {
    public String agreementRegion;
    public String agreementVersion;
    public String agreementUrl;
    public boolean isUserAgreementUploaded;
    public List<XDGAgreement> agreements;

    public AgreementConfig() {
    }

    public String getUserAgreement() {
        return urlOf("terms-of-service");
    }

    public String getPrivacyPolicy() {
        return urlOf("privacy-policy");
    }

    /**
     * Returns the url of the first agreement whose type matches exactly. Returns null when the
     * list is null or has no such type.
     */
    private String urlOf(String type) {
        if (agreements != null) {
            for (XDGAgreement agreement : agreements) {
                if (type.equals(agreement.type)) {
                    return agreement.url;
                }
            }
        }
        return null;
    }

    protected AgreementConfig(Parcel in) {
        agreementRegion = in.readString();
        agreementVersion = in.readString();
        agreementUrl = in.readString();
        // Reads must follow the order of writeToParcel exactly, so any change to one side has to
        // be mirrored on the other.
        isUserAgreementUploaded = in.readByte() != 0;
        // A size of -1 marks a null list, so a null list and an empty list stay distinct after the
        // round trip.
        int size = in.readInt();
        if (size >= 0) {
            agreements = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // Java evaluates arguments left to right, so type is read before url, matching the
                // write order.
                agreements.add(new XDGAgreement(in.readString(), in.readString()));
            }
        }
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(agreementRegion);
        dest.writeString(agreementVersion);
        dest.writeString(agreementUrl);
        dest.writeByte((byte) (isUserAgreementUploaded ? 1 : 0));
        dest.writeInt(agreements == null ? -1 : agreements.size());
        if (agreements != null) {
            for (XDGAgreement agreement : agreements) {
                dest.writeString(agreement.type);
                dest.writeString(agreement.url);
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<AgreementConfig> CREATOR = new Creator<AgreementConfig>() {
        @Override
        public AgreementConfig createFromParcel(Parcel in) {
            return new AgreementConfig(in);
        }

        @Override
        public AgreementConfig[] newArray(int size) {
            return new AgreementConfig[size];
        }
    };

    @Override
    public String toString() {
        return "AgreementConfig{region=" + agreementRegion + ", version=" + agreementVersion
                + ", uploaded=" + isUserAgreementUploaded + "}";
    }
}
