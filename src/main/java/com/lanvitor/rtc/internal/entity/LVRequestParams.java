/*
 * Mutable bag of request fields: app credentials (app id, auth, timestamp, nonce), device and app
 * details (model, brand, os, cpu, gpu, sdk and app version, network, country code), the user and
 * room ids, a token and an ip_info JSON object. Fields use snake_case names while the accessors
 * use camelCase, so setCpuArc writes cpu_arc. Nothing is validated or derived; each setter stores
 * its argument as given.
 */
package com.lanvitor.rtc.internal.entity;

import org.json.JSONObject;

public class LVRequestParams {
    private String app_id;
    private String auth;
    /**
     * timestamp is kept as a String, so its format and unit are up to the caller; nothing here
     * parses it.
     */
    private String timestamp;
    private String nonce;
    private String model;
    private String brand;
    private String os;
    private String os_type;
    private String cpu_model;
    private String cpu_arc;
    private String gpu;
    /**
     * sdk_version is the only int field; all others except ip_info are Strings, so toString prints
     * it unquoted and an unset value shows as 0.
     */
    private int sdk_version;
    private String app_version;
    /**
     * network is a String here while LVAndroidDeviceInfo.netType returns an int, so a caller
     * filling this field has to convert it.
     */
    private String network;
    private String iso_country_code;
    private String user_id;
    private String sdk_room_id;
    private String token;
    /**
     * Held by reference: setIpInfo does not copy, so the caller's later edits to the JSONObject
     * appear here and in toString.
     */
    private JSONObject ip_info;


    public String getAppId() {
        return app_id;
    }

    public void setAppId(String appId) {
        this.app_id = appId;
    }

    public String getAuth() {
        return auth;
    }

    public void setAuth(String auth) {
        this.auth = auth;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(String timestamp) {
        this.timestamp = timestamp;
    }

    public String getNonce() {
        return nonce;
    }

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = model;
    }

    public String getBrand() {
        return brand;
    }

    public void setBrand(String brand) {
        this.brand = brand;
    }

    public String getOs() {
        return os;
    }

    public void setOs(String os) {
        this.os = os;
    }

    public String getOsType() {
        return os_type;
    }

    public void setOsType(String osType) {
        this.os_type = osType;
    }

    public String getCpuModel() {
        return cpu_model;
    }

    public void setCpuModel(String cpuModel) {
        this.cpu_model = cpuModel;
    }

    public String getCpuArc() {
        return cpu_arc;
    }

    public void setCpuArc(String cpuArc) {
        this.cpu_arc = cpuArc;
    }

    public String getGpu() {
        return gpu;
    }

    public void setGpu(String gpu) {
        this.gpu = gpu;
    }

    public int getSdkVersion() {
        return sdk_version;
    }

    public void setSdkVersion(int sdkVersion) {
        this.sdk_version = sdkVersion;
    }

    public String getAppVersion() {
        return app_version;
    }

    public void setAppVersion(String appVersion) {
        this.app_version = appVersion;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getIsoCountryCode() {
        return iso_country_code;
    }

    public void setIsoCountryCode(String isoCountryCode) {
        this.iso_country_code = isoCountryCode;
    }

    public String getUserId() {
        return user_id;
    }

    public void setUserId(String userId) {
        this.user_id = userId;
    }

    public String getSdkRoomId() {
        return sdk_room_id;
    }

    public void setSdkRoomId(String sdkRoomId) {
        this.sdk_room_id = sdkRoomId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public JSONObject getIpInfo() {
        return ip_info;
    }

    public void setIpInfo(JSONObject ipInfo) {
        this.ip_info = ipInfo;
    }

    @Override
    public String toString() {
        // Prints every field in declaration order with strings in single quotes; a null string
        // prints as 'null', but a null ip_info prints as '' because it is checked explicitly.
        return "LVRequestParams{" +
                "app_id='" + app_id + '\'' +
                ", auth='" + auth + '\'' +
                ", timestamp='" + timestamp + '\'' +
                ", nonce='" + nonce + '\'' +
                ", model='" + model + '\'' +
                ", brand='" + brand + '\'' +
                ", os='" + os + '\'' +
                ", os_type='" + os_type + '\'' +
                ", cpu_model='" + cpu_model + '\'' +
                ", cpu_arc='" + cpu_arc + '\'' +
                ", gpu='" + gpu + '\'' +
                ", sdk_version=" + sdk_version +
                ", app_version='" + app_version + '\'' +
                ", network='" + network + '\'' +
                ", iso_country_code='" + iso_country_code + '\'' +
                ", user_id='" + user_id + '\'' +
                ", sdk_room_id='" + sdk_room_id + '\'' +
                ", token='" + token + '\'' +
                ", ip_info='" + (ip_info == null ? "" : ip_info.toString()) + '\'' +
                '}';
    }
}
