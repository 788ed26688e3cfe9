/*
 * Holds one read passport's fields. Eight of them are fixed by the constructor and only read back
 * afterwards, while the read time and the face bitmap are set later through their own setters. The
 * no-argument constructor leaves every text field null and duration 0.
 */
package com.vallerex.bean;

import android.graphics.Bitmap;

/**
 * A passport or travel permit as read from its chip (or its MRZ): dates are yyMMdd as the MRZ
 * gives them; image is the face photo (Base64) when one was read.
 */
public class EPassportData {
    private String image;
    private String primaryIdentifier;
    private String secondaryIdentifier;
    private String gender;
    private String dateOfBirth;
    private String nationality;
    private String dateOfExpiry;
    private String documentNumber;
    /**
     * Neither constructor sets this, so it stays 0 until setDuration is called.
     */
    private long duration;
    /**
     * Transient, so serializers that honor the modifier leave the bitmap out and only the Base64
     * image text travels with the object.
     */
    private transient Bitmap headBitmap;

    public EPassportData() {
    }

    /**
     * Stores each argument as passed, with no parsing. Gender and the yyMMdd dates stay plain
     * text, and image may be null when no photo was read.
     */
    public EPassportData(String image, String primaryIdentifier, String secondaryIdentifier, String gender,
                         String dateOfBirth, String nationality, String dateOfExpiry, String documentNumber) {
        this.image = image;
        this.primaryIdentifier = primaryIdentifier;
        this.secondaryIdentifier = secondaryIdentifier;
        this.gender = gender;
        this.dateOfBirth = dateOfBirth;
        this.nationality = nationality;
        this.dateOfExpiry = dateOfExpiry;
        this.documentNumber = documentNumber;
    }

    public String getImage() { return image; }

    public String getPrimaryIdentifier() { return primaryIdentifier; }

    public String getSecondaryIdentifier() { return secondaryIdentifier; }

    public String getGender() { return gender; }

    public String getDateOfBirth() { return dateOfBirth; }

    public String getNationality() { return nationality; }

    public String getDateOfExpiry() { return dateOfExpiry; }

    public String getDocumentNumber() { return documentNumber; }

    public long getDuration() { return duration; }

    public void setDuration(long duration) { this.duration = duration; }

    public Bitmap getHeadBitmap() { return headBitmap; }

    public void setHeadBitmap(Bitmap headBitmap) { this.headBitmap = headBitmap; }
}
