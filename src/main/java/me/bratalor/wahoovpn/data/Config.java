/*
 * Holds one account's credentials and connection settings as a Serializable bean. Ten fields carry
 * @SerializedName and @Expose, which map them to the JSON keys named there. remotehost, ip,
 * expired and localExpiration have no annotations; with a Gson instance that excludes fields
 * lacking @Expose, they stay out of JSON and change only through their setters. The constructor
 * fills the ten mapped fields and starts remotehost and ip as empty strings.
 */
package me.bratalor.wahoovpn.data;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * Config data model
 */

public class Config implements Serializable{

    @SerializedName("uuid")
    @Expose
    private String uuid;
    @SerializedName("username")
    @Expose
    private String username;
    @SerializedName("password")
    @Expose
    private String password;
    @SerializedName("expiration")
    @Expose
    private String expiration;
    @SerializedName("groupname")
    @Expose
    private String groupname;
    @SerializedName("psk")
    @Expose
    private String psk;
    @SerializedName("email")
    @Expose
    private String email;
    /**
     * The JSON key is capitalised while the Java field is not; parsing relies on the key exactly
     * as written here.
     */
    @SerializedName("Simultaneous")
    @Expose
    private String simultaneous;
    /**
     * days is kept as text, so callers must parse it before doing any arithmetic.
     */
    @SerializedName("days")
    @Expose
    private String days;
    @SerializedName("invitation")
    @Expose
    private String invitation;
    /**
     * remotehost and ip get values only from the constructor or their setters, never from JSON
     * through these annotations.
     */
    private String remotehost;
    private String ip;
    /**
     * expired defaults to false and is not derived from expiration here; callers set it with
     * setExpired.
     */
    private boolean expired;
    /**
     * localExpiration stays null until setLocalExpiration is called.
     */
    private String localExpiration;


    /**
     * constructor
     *
     * @param uuid
     * @param username
     * @param password
     * @param expiration
     * @param groupname
     * @param psk
     * @param email
     * @param simultaneous
     * @param days
     * @param invitation
     */
    public Config(String uuid, String username, String password, String expiration, String groupname, String psk, String email, String simultaneous, String days, String invitation) {
        this.uuid = uuid;
        this.username = username;
        this.password = password;
        this.expiration = expiration;
        this.groupname = groupname;
        this.psk = psk;
        this.email = email;
        this.simultaneous = simultaneous;
        this.days = days;
        this.invitation = invitation;
        // Gson does not run this constructor for a class without a no-argument constructor, so a
        // Config read from JSON starts with remotehost and ip as null rather than empty.
        this.remotehost = "";
        this.ip = "";
    }

    public String getUuid() {
        return uuid;
    }
    public void setUuid(String uuid) {
        this.uuid = uuid;
    }
    public String getUsername() {
        return username;
    }
    public void setUsername(String username) {
        this.username = username;
    }
    public String getPassword() {
        return password;
    }
    public void setPassword(String password) {
        this.password = password;
    }
    public String getRemotehost() {
        return remotehost;
    }
    public void setRemotehost(String remotehost) {
        this.remotehost = remotehost;
    }
    public String getExpiration() {
        return expiration;
    }
    public void setExpiration(String expiration) {
        this.expiration = expiration;
    }
    public String getGroupname() {
        return groupname;
    }
    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }
    public String getPsk() {
        return psk;
    }
    public void setPsk(String psk) {
        this.psk = psk;
    }
    public String getIp() {
        return ip;
    }
    public void setIp(String ip) {
        this.ip = ip;
    }
    public String getEmail() {
        return email;
    }
    public void setEmail(String email) {
        this.email = email;
    }
    public String getSimultaneous() {
        return simultaneous;
    }
    public void setSimultaneous(String simultaneous) {
        this.simultaneous = simultaneous;
    }
    /**
     * Reports only the stored flag; nothing in this class compares dates.
     */
    public boolean isExpired() {
        return expired;
    }
    public void setExpired(boolean expired) {
        this.expired = expired;
    }
    public String getLocalExpiration() {
        return localExpiration;
    }
    public void setLocalExpiration(String localExpiration) {
        this.localExpiration = localExpiration;
    }
    public String getDays() {
        return days;
    }
    public void setDays(String days) {
        this.days = days;
    }
    public String getInvitation() {
        return invitation;
    }
    public void setInvitation(String invitation) {
    }
}
