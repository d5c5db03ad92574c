/*
 * Holds one Q&A item and implements Parcelable, so it can go into an Intent or a Bundle. A Parcel
 * carries no field names, so writeToParcel and the Parcel constructor must handle the seventeen
 * fields in the same order and with the same types. The only constructor reads from a Parcel.
 */
package com.ellalio.monicasims.model;

import android.os.Parcel;
import android.os.Parcelable;

public class QandaViewModel implements Parcelable {
    /**
     * The constant names are lowercase, so QANDA_TYPE.valueOf maps a type string equal to text,
     * photo or video onto a constant. The type field itself stays a plain String.
     */
    public enum QANDA_TYPE { text, photo, video }

    private int id;
    private String type;
    private String username;
    private String celebrity;
    private String daterequest;
    private String dateanswer;
    private String rtext;
    private String atext;
    private String rthumb;
    private String rphoto;
    private String rvideo;
    private String athumb;
    private String aphoto;
    private String avideo;
    private String videoURLQ;
    private String videoURLA;
    /**
     * An int rather than a boolean; like id, it goes through writeInt and readInt.
     */
    private int answered;

    /**
     * Reads in the exact order that writeToParcel writes, with id first and answered last. A new
     * field must go at the same position in both methods.
     */
    protected QandaViewModel(Parcel in) {
        id = in.readInt();
        type = in.readString();
        username = in.readString();
        celebrity = in.readString();
        daterequest = in.readString();
        dateanswer = in.readString();
        rtext = in.readString();
        atext = in.readString();
        rthumb = in.readString();
        rphoto = in.readString();
        rvideo = in.readString();
        athumb = in.readString();
        aphoto = in.readString();
        avideo = in.readString();
        videoURLQ = in.readString();
        videoURLA = in.readString();
        answered = in.readInt();
    }

    /**
     * Android looks up this public static CREATOR field to rebuild instances; newArray gives typed
     * arrays when a Parcel holds several items.
     */
    public static final Creator<QandaViewModel> CREATOR = new Creator<QandaViewModel>() {
        @Override
        public QandaViewModel createFromParcel(Parcel in) {
            return new QandaViewModel(in);
        }

        @Override
        public QandaViewModel[] newArray(int size) {
            return new QandaViewModel[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 declares that no file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Strings may be null: writeString records null and readString returns it, so absent
        // fields survive the round trip.
        dest.writeInt(id);
        dest.writeString(type);
        dest.writeString(username);
        dest.writeString(celebrity);
        dest.writeString(daterequest);
        dest.writeString(dateanswer);
        dest.writeString(rtext);
        dest.writeString(atext);
        dest.writeString(rthumb);
        dest.writeString(rphoto);
        dest.writeString(rvideo);
        dest.writeString(athumb);
        dest.writeString(aphoto);
        dest.writeString(avideo);
        dest.writeString(videoURLQ);
        dest.writeString(videoURLA);
        dest.writeInt(answered);
    }

    public int getId() {
        return id;
    }

    public String getType() {
        return type;
    }

    public String getUsername() {
        return username;
    }

    public String getCelebrity() {
        return celebrity;
    }

    public String getDaterequest() {
        return daterequest;
    }

    public String getDateanswer() {
        return dateanswer;
    }

    public String getRtext() {
        return rtext;
    }

    public String getAtext() {
        return atext;
    }

    public String getRthumb() {
        return rthumb;
    }

    public String getRphoto() {
        return rphoto;
    }

    public String getRvideo() {
        return rvideo;
    }

    public String getAthumb() {
        return athumb;
    }

    public String getAphoto() {
        return aphoto;
    }

    public String getAvideo() {
        return avideo;
    }

    public String getVideoURLQ() {
        return videoURLQ;
    }

    public String getVideoURLA() {
        return videoURLA;
    }

    public int getAnswered() {
        return answered;
    }
}
