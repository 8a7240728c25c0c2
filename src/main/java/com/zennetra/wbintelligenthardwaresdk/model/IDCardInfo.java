package com.zennetra.wbintelligenthardwaresdk.model;

import java.util.Date;

import idreader.sdk.card.protocol.DeviceInfo;

/**
 * An ID card as read: the fields the card parser and the reader fill into DeviceInfo, under their
 * own names. cardType is " " for a resident card, "I" for a foreign permanent resident card and
 * "J" for a Hong Kong, Macao and Taiwan residence permit.
 */
public class IDCardInfo {
    public final String cardType;
    public final String name;
    public final String sex;
    /** Resident cards only. */
    public final String nation;
    public final Date birthDate;
    public final String address;
    public final String idNumber;
    public final String issuer;
    public final String startDate;
    /** "长期" for a card without end date. */
    public final String endDate;
    /** Foreign cards: the Chinese name and the card version. */
    public final String chineseName;
    public final String certVersion;
    /** Residence permits: the pass number and how many times it was issued. */
    public final String passNumber;
    public final String issueCount;
    /** The photo in its WLT form; RAW2BMP turns it into a BMP. */
    public final byte[] photoData;
    public final byte[] fingerprintData;
    /** The card's UID as 16 hex digits, or "" when the reader gave none. */
    public final String uid;

    public IDCardInfo(DeviceInfo info) {
        cardType = info.cardType;
        name = info.name;
        sex = info.getSex();
        nation = info.getNation();
        birthDate = info.getBirthDate();
        address = info.getHomeAddress();
        idNumber = info.idNumber;
        issuer = info.issuer;
        startDate = info.getStartDate();
        endDate = info.endDate;
        chineseName = info.getChineseName();
        certVersion = info.getCertVersion();
        passNumber = info.getPassNumber();
        issueCount = info.getIssueCount();
        photoData = info.getPhotoData();
        fingerprintData = info.getFingerprintData();
        uid = info.getUid();
    }
}
