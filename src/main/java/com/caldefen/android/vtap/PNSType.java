package com.caldefen.android.vtap;

/**
 * The push notification service a push token belongs to.
 */
public enum PNSType
{
    FCM, HMS
}
