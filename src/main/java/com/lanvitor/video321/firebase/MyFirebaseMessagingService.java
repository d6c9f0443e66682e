package com.lanvitor.video321.firebase;

/**
 * Names of the local broadcast that carries a push alert's extras from MainActivity.
 */
public class MyFirebaseMessagingService {
    public static final String signAction = "com.lanvitor.video321.firebase.MESSAGE_RECEIVED";
    public static final String messageReceivedName = "message";
}
