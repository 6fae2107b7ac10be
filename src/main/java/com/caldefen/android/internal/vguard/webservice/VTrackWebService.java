/*
 * Sends device, app, threat, stack-trace, heartbeat and data-sync payloads to a server through
 * SecureHttpUrlConnection. It also fetches OTA content with a bounded retry loop and queues
 * HttpRequest rows in the database for ProcessHttpRequestIntentService to send later. Most
 * outgoing requests first check that GuardState.errorCode is 1. Asynchronous variants run their
 * work on the TaskExecutor and report back through VTrackResponseHandler, FileStatusListener or
 * Callback, while synchronous variants throw VGException. Progress lines go to
 * GuardState.databaseHandler when it and GuardState.cacheKey are set, many also mirrored to
 * VosLogger. Every literal text comes from decodeString, and SecurePreferences entries (an
 * app-info hash, a marker value and a shared timestamp) carry state from one call to the next.
 */
package com.caldefen.android.internal.vguard.webservice;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.util.TextUtil;
import com.google.gson.Gson;

import com.caldefen.android.AppInfo2;
import com.caldefen.android.AuthRequest;
import com.caldefen.android.Callback;
import com.caldefen.android.ErrorReporter;
import com.caldefen.android.FileStatusListener;
import com.caldefen.android.GuardState;
import com.caldefen.android.JsonSerializer;
import com.caldefen.android.NamedRunnable;
import com.caldefen.android.TaskExecutor;
import com.caldefen.android.ThreatRecord;
import com.caldefen.android.ThreatReportModel;
import com.caldefen.android.VosLogger;
import com.caldefen.android.internal.vguard.cache.DatabaseHandler;
import com.caldefen.android.internal.vguard.cache.HttpRequest;
import com.caldefen.android.internal.vguard.cache.ProcessHttpRequestIntentService;
import com.caldefen.android.internal.vguard.secure.preference.SecurePreferences;
import com.caldefen.android.internal.vguard.util.SHAMode;
import com.caldefen.android.internal.vguard.util.Utility;
import com.caldefen.android.secure.net.DataSyncCheckRespond;
import com.caldefen.android.secure.net.Response;
import com.caldefen.android.secure.net.SecureHttpUrlConnection;
import com.caldefen.android.secure.net.SendThreatInfoRespondModel;
import com.caldefen.android.vguard.OTAUpdateCheck;
import com.caldefen.android.vguard.VGException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.utils.URLEncodedUtils;

/**
 * Instances hold only the executor used by the asynchronous methods. Everything else, including
 * the retry limit and the decode seed, is static and shared by every instance and thread, so a
 * change made through one caller applies to all of them.
 */
public class VTrackWebService {
    // Delta-encoded string table, read by decodeString
    private static final byte[] encodedStrings = {68, -77, 54, 118, -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0, 85,
            -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 33, -19, -9, 14, 5, -18, 44, -36, 9, -8, 29, -37, 12, 12, -4, -9,
            4, 2, 0, -5, 3, 84, -81, 14, -13, 4, 2, 2, 11, 33, -28, -18, 20, 40, 2, -3, 0, 52, -46, 1, 5, 4, 7, 3, -18,
            12, -5, 2, 2, -3, 0, 53, -64, -14, 1, 5, 4, 7, 3, -18, 12, -5, 2, 79, -68, -12, 1, 4, -2, 13, -9, 14, 5,
            -18, 72, -59, -4, -5, 16, -6, 62, -52, -10, -7, 10, 3, -2, 15, -2, 56, -53, -2, -12, 58, 13, -9, 14, 5, -18,
            72, -59, -4, -5, 16, -6, 62, -52, -10, -7, 10, 3, -2, 15, -2, 56, -53, -2, -12, 84, -81, 14, -13, 4, 2, 2,
            -4, 15, 70, -72, -9, 84, -77, -6, 10, 1, -79, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12, 33, -36, 4, 3,
            -7, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -52, -10, -7, 10, 3, -2, 15, -2, 56, -55, -18, 22, -1,
            -10, -3, 12, -5, 2, 66, -62, 4, -9, 0, 59, -11, 3, 64, -71, 74, -61, 7, -19, 76, -71, 74, -57, -13, 21, -16,
            15, 55, -68, 15, -8, 11, 6, -4, 0, -16, 14, 7, -1, 7, -9, -4, 9, -8, 17, -19, -1, 19, 1, -1, -13, 1, 21,
            -16, -1, 14, 0, 8, -20, 20, -5, -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0, 85, -85, 74, -65,
            -3, 58, 27, -79, 2, -3, 0, 33, -19, -9, 14, 5, -18, 44, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3,
            84, -86, 15, -10, 13, 73, -81, 14, -13, 4, 2, 2, 11, 69, -81, 14, -13, 15, -8, -5, 35, -18, -13, 4, 46, -43,
            12, 0, 44, 2, -3, 0, 45, -28, 5, -16, -1, 51, -34, 5, -18, 34, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, -5, 12,
            12, -4, -9, 4, 2, 6, -9, 15, 70, -79, 2, -3, 0, 33, -19, -9, 14, 5, -18, 44, -36, 9, -8, 29, -37, 12, 12,
            -4, -9, 4, 2, 0, -5, 3, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12, 33, -36, 4, 3, -7, 76, -75, 12, -17, 0,
            85, -69, 6, -7, -2, 8, 2, 69, -67, -4, -9, 0, 20, -12, 12, -1, 44, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16,
            -6, 62, -52, 4, -18, 20, 53, -69, -5, 12, 12, 55, -53, -4, 4, 3, -7, -22, -14, -2, 9, -2, 8, 13, -9, 14, 5,
            -18, 72, -59, -4, -5, 16, -6, 62, -52, -10, -7, 10, 3, -2, 15, -2, 56, -53, -2, -12, -14, 1, 5, 4, 7, 3,
            -18, 12, -5, 2, 64, -58, -8, 5, 2, -79, 2, -3, 0, 40, -27, 7, -15, 43, -36, 9, -8, 29, -37, 12, 12, -4, -9,
            4, 2, 0, -5, 3, -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -79,
            2, -3, 0, 33, -19, -9, 14, 5, -18, 44, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, -82, -1, 19,
            1, -1, -13, 1, 84, -86, 15, -10, 13, 73, -82, -5, 23, -4, 73, -82, 0, 20, -18, 0, 3, 84, -66, -11, 12, 0,
            44, 27, -37, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12, 33, -36, 4, 3, -7, 76, -70, 3, -14, 85, -83, 12,
            -3, 9, -12, 57, -1, 4, 10, -2, -2, 8, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -67, 15, -8, 11, 56,
            -63, 5, -9, 17, 55, -59, -4, 9, -8, -2, 6, 13, -18, 12, -5, 2, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12,
            33, -36, 4, 3, -7, 76, -67, 4, -18, 20, 15, -37, 12, 12, 27, -36, -5, 16, -12, -3, 22, -10, 77, -69, -11, 4,
            3, 78, -79, -1, 4, 10, -2, -2, 8, 44, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12, 33, -36, 4, 3, -7, 76,
            -66, 3, -18, 18, -4, 73, -67, 4, -18, 20, 15, -37, 12, 12, 27, -36, -5, 16, -12, -3, 22, -10, 77, -71, 8,
            -17, 84, -68, -18, 22, -1, -10, -3, 12, -5, 2, 79, -84, 3, 15, 70, -67, 0, 0, 6, -19, 10, -7, 85, -85, 22,
            -10, -8, 17, 44, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -52, -10, -7, 10, 3, -2, 15, -2, 56, -55,
            -18, 22, -1, -10, -3, 12, -5, 2, 66, -62, 4, -9, 0, 85, -83, 13, -9, 14, 5, -2, 0, 4, -18, 15, 1, -1, -4, 8,
            72, -79, 2, -3, 0, 52, -46, 1, 5, 4, 7, 3, -18, 12, -5, 2, 28, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 13, -9,
            14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -69, 6, 13, 4, -18, 16, 3, -4, 4, 3, -7, 63, -53, -2, -12, 71, -55,
            -18, 22, -1, -10, -3, 12, -5, 2, 3, 4, -9, 0, 85, -50, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -69,
            6, 13, 4, -18, 16, 3, -4, 4, 3, -7, 63, -53, -2, -12, 71, -55, -18, 22, -1, -10, -3, 12, -5, 2, 3, 4, -9, 0,
            85, -83, 13, -9, 14, 5, -2, 0, 20, -1, -7, -8, 3, 18, -1, -1, 2, 15, 58, -10, 13, -9, 14, 5, -18, 72, -59,
            -4, -5, 16, -6, 62, -69, 6, 13, 4, -18, 16, 3, -4, 4, 3, -7, 63, -53, -2, -12, 71, -55, -18, 22, -1, -10,
            -3, 12, -5, 2, 3, 4, -9, 0, 85, -81, 14, -13, 4, 2, 2, -4, 15, 35, -43, 12, 0, 44, 27, -79, 2, -3, 0, 40,
            -27, 7, -15, 43, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, -64, -4, -13, 16, -12, 83, -82,
            15, -8, 11, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -52, -10, -7, 10, 3, -2, 15, -2, 56, -53, -2,
            -12, 84, -81, 14, -13, 4, 2, 2, -4, 15, 35, -43, 12, 0, 44, 27, 2, -3, 0, 49, -42, -7, 10, 3, -2, 15, -2,
            34, -49, 3, 0, 6, 3, 9, -12, 46, -50, 22, -1, -10, -3, 12, -5, 2, 35, -28, -9, 0, -30, -3, 0, 85, -85, 74,
            -65, -3, 58, 27, -79, 2, -3, 0, 45, -28, 5, -16, -1, 51, -34, 5, -18, 30, 5, 52, -34, -43, 2, 9, -2, 3, 58,
            -62, 13, -12, 14, -5, 3, 2, 43, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 52, -46, 1,
            40, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, 1, -82, -1, 19, 1, -1, -13, 1, 84, -82, 19,
            -20, 18, 70, -71, 8, -17, 12, 4, 2, 69, -83, 6, 80, -50, 12, 8, -16, 14, -25, 16, -1, 14, 0, 13, -5, 12, 12,
            -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -82, 15, -12, -3, 18, -12, 83,
            -69, 6, -7, -2, 8, 2, 69, -79, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12, 33, -36, 4, 3, -7, 76, -82, 15,
            -14, 85, -83, 13, 4, 70, -83, 12, -3, 9, -12, 57, -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0,
            85, -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 33, -19, -9, 14, 5, -18, 44, -36, 9, -8, 29, -37, 12, 12, -4,
            -9, 4, 2, 0, -5, 3, 84, -86, 15, -10, 13, 73, -81, 14, -13, 4, 2, 2, 11, 69, -66, -11, 12, 0, 44, 11, 3, -6,
            14, -18, 0, 4, 14, 55, -60, 12, -18, 16, -13, 0, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -69, 6,
            13, 4, -18, 16, 3, -4, 4, 3, -7, 63, -53, -2, -12, 71, -55, -18, 22, -1, -10, -3, 12, -5, 2, 3, 4, -9, 0,
            -67, -10, -7, 10, 3, -2, 15, -2, 0, 2, 69, -66, -11, 2, -5, 16, -8, -5, 85, -72, -9, 84, -77, 0, -4, 85,
            -65, 2, -17, 15, 48, 3, 21, -69, -8, -2, 6, 13, -18, -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3,
            0, 85, -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 49, -32, -16, 14, 7, -1, 29, -36, 9, -8, 80, -81, 14, -13,
            15, -8, -5, 51, -44, 12, -20, 54, -28, -18, 20, 40, 0, 4, -18, 15, 1, -1, -4, 8, 72, 0, 4, -18, 15, 1, -1,
            -4, 8, 72, -79, 2, -3, 0, 34, -32, 20, -1, -7, -8, 3, 18, -1, -1, 70, -83, 13, -9, 14, 5, -2, -5, 12, 12,
            -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 33, -19, -9, 14,
            5, -18, 44, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, -84, 6, 13, 4, -18, 16, 70, -72, -10,
            16, -7, -5, 84, -72, -4, 79, -67, 4, -18, 20, 0, 2, -17, 15, 70, -86, 15, -10, 13, 73, -67, 4, -18, 20, 40,
            -11, 3, 64, -71, 74, -61, 7, -19, 76, -71, 74, -57, -13, 21, -16, 15, 55, -68, 15, -8, 11, 6, -1, -14, 1,
            18, -9, -4, 9, -8, 17, -8, 8, -17, 12, 10, -16, -1, 14, 0, 8, -11, 7, -19, -47, -30, -3, 0, 85, -85, 74,
            -65, -3, 58, 27, -79, 2, -3, 0, 52, -46, 1, 40, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, 1,
            -82, -1, 19, 1, -1, -13, 1, 84, -86, 15, -10, 13, 73, -81, 14, -13, 4, 2, 2, 11, 69, -66, -11, 12, 0, 44,
            -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12, 33, -36, 4,
            3, -7, 76, -82, -1, 19, 1, -1, -13, 1, 84, -81, 18, -21, 38, -18, -13, 58, 3, -14, -47, -30, -3, 0, 85, -85,
            74, -65, -3, 58, 27, -79, 2, -3, 0, 40, -27, 7, -15, 43, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5,
            3, 84, -82, -1, 19, 1, -1, -13, 1, 84, -86, 15, -10, 13, 73, -81, 14, -13, 4, 2, 2, 11, 69, -66, -11, 12, 0,
            44, -11, 3, 64, -71, 74, -61, 7, -19, 76, -71, 74, -57, -13, 21, -16, 15, 55, -53, 4, -18, 20, 3, -19, -5,
            12, 12, 5, -3, -4, 4, 3, -7, 13, -19, -1, 19, 1, -1, -13, 1, 21, -16, -1, 14, 0, 8, -20, 20, -5, -47, -30,
            -3, 0, 85, -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 49, -32, -16, 14, 7, -1, 29, -36, 9, -8, 29, -37, 12,
            12, -4, -9, 4, 2, 0, -5, 3, 84, -82, -1, 19, 1, -1, -13, 1, 84, -86, 15, -10, 13, 73, -81, 14, -13, 4, 2, 2,
            11, 69, -66, -11, 12, 0, 44, 2, -3, 0, 45, -28, 5, -16, -1, 51, -34, 5, -18, 34, -37, 12, 12, -4, -9, 4, 2,
            0, -5, 3, 84, -64, -4, -13, 16, -12, 83, -82, 15, -8, 11, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62,
            -69, 6, 13, 4, -18, 16, 3, -4, 4, 3, -7, 63, -53, -2, -12, 71, -55, -18, 22, -1, -10, -3, 12, -5, 2, 3, 4,
            -9, 0, 59, 3, -29, 18, -1, -7, 21, -13, 4, 16, -17, -12, -3, 14, 7, -1, 2, -3, 0, 49, -28, -18, 20, 15, -37,
            12, 12, 33, -36, 4, 3, -7, 76, -77, 0, -7, 62, -79, 2, -3, 0, 52, -46, 1, 40, -36, 9, -8, 29, -37, 12, 12,
            -4, -9, 4, 2, 0, -5, 3, 84, -64, -4, -13, 16, -12, 83, -82, 15, -8, 11, 2, -3, 0, 49, -42, -7, 10, 3, -2,
            15, -2, 34, -49, 19, -7, -3, 1, 42, -34, -2, -7, 16, -12, 32, -21, 3, -6, 14, -18, 0, 4, 14, -1, 19, 1, -1,
            -13, 1, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 52, -46, 1, 40, -36, 9, -8, 29, -37,
            12, 12, -4, -9, 4, 2, 0, -5, 3, 84, 1, -67, 0, -16, 14, 7, -1, 29, -36, 9, -8, 17, -16, 18, -8, 8, -17, 12,
            47, -79, 2, -3, 0, 49, -32, -16, 14, 7, -1, 29, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, -79, 2,
            -3, 0, 49, -32, -16, 14, 7, -1, 29, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, -64, -4, -13,
            16, -12, 83, -82, 15, -8, 11, -32, 80, -77, 10, -14, -2, 9, -2, 8, 76, -64, -20, 22, -7, -2, 12, 0, -9, 8,
            69, 2, -3, 0, 49, -32, -16, 14, 7, -1, 29, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 58, 27, -82,
            15, -12, -3, 18, -12, 83, -69, 6, -7, -2, 8, 2, 69, -79, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12, 33,
            -36, 4, 3, -7, 76, -82, 15, -14, 85, -83, 13, 4, 70, -83, 12, -3, 9, -12, 57, 13, -9, 14, 5, -18, 72, -59,
            -4, -5, 16, -6, 62, -67, 17, 3, -12, 66, -58, 4, 5, -16, -1, 19, -2, 5, -18, -5, 12, 12, -4, -9, 4, 2, 6,
            -9, 15, 70, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 49, -32, -16, 14, 7, -1, 29, -36,
            9, -8, 80, -67, 0, -16, 14, 7, -1, 29, -36, 9, -8, 46, -44, 12, -20, 54, -28, -18, 20, 40, -14, 1, 5, 4, 7,
            3, -18, 12, -5, 2, 48, -31, -20, -4, 10, 12, 41, -44, -8, 5, 2, -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70,
            -79, 2, -3, 0, 33, -19, -9, 14, 5, -18, 44, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, -64,
            -4, -13, 16, -12, 83, -82, 15, -8, 11, -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0, 85, -85,
            74, -65, -3, 58, 27, -81, 14, -13, 15, -8, -5, 85, -82, 4, 2, -3, 0, 33, -19, -9, 14, 5, -18, 44, -36, 9,
            -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, -82, -1, 19, 1, -1, -13, 1, 84, -86, 15, -10, 13, 73, -67,
            4, -18, 20, 40, -83, 13, -9, 14, 5, -2, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -67, 15, -8, 11,
            56, -70, 13, -9, 14, 5, -18, 2, 71, -59, -4, 9, -8, 2, -3, 0, 32, -26, 13, 4, -18, 16, 35, -36, 4, 3, -7,
            41, -2, -12, 15, -50, 22, -1, -10, -3, 12, -5, 2, 35, -28, -9, 0, 3, -14, 38, -4, 20, -19, -26, 13, 4, -18,
            16, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 52, -46, 1, 40, -36, 9, -8, 29, -37, 12,
            12, -4, -9, 4, 2, 0, -5, 3, 84, 1, -67, 0, -16, 14, 7, -1, 29, -36, 9, -8, 17, -3, 5, -8, 8, -17, 12, 47,
            -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -81, 14, -13, 15,
            -8, -5, 85, -82, 4, 2, -3, 0, 33, -19, -9, 14, 5, -18, 44, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5,
            3, 84, -81, 14, -13, 4, 2, 2, 11, 24, -33, 12, 0, -6, 77, -66, -11, 12, 0, 44, -47, -30, -3, 0, 85, -85, 74,
            -65, -3, 58, 27, -79, 2, -3, 0, 49, -32, -16, 14, 7, -1, 29, -36, 9, -8, 80, -79, 2, -3, 0, 52, -33, -16,
            12, -12, 22, -18, 12, -5, 2, 27, -19, -9, 14, 5, -18, 35, -18, -10, 2, -2, -1, 34, -37, 12, 12, -4, -9, 4,
            2, 0, -5, 3, 84, -71, -11, 1, 5, 46, -43, 12, 0, 44, 14, -14, 12, -8, 14, 2, 69, 0, 4, -18, 15, 1, -1, -4,
            8, 72, -79, 2, -3, 0, 52, -33, -16, 12, -12, 22, -18, 12, -5, 2, 27, -19, -9, 14, 5, -18, 35, -18, -10, 2,
            -2, -1, 34, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -79, 2, -3,
            0, 49, -28, -18, 20, 15, -37, 12, 12, 33, -36, 4, 3, -7, 76, -82, -1, 19, 1, -1, -13, 1, 84, -86, 15, -10,
            13, 73, -81, 14, -13, 4, 2, 2, 11, 69, -66, -11, 12, 0, 44, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -78,
            2, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -52, -10, -7, 10, 3, -2, 15, -2, 56, -53, -2, -12, 84,
            -83, 13, -9, 14, 5, -2, -72, -9, 38, -22, -14, -2, 9, -2, 8, 43, -52, 22, -7, -2, 12, 0, -9, 8, 70, -2, -8,
            6, -9, 23, -16, 14, 55, -60, 12, -18, 16, -13, 0, -1, -16, 12, -12, 22, -18, 12, -5, 2, 14, -12, 11, -15,
            13, -9, 14, 5, -18, 2, 53, -31, -20, -4, 10, 12, 41, -44, -8, 5, 2, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16,
            -6, 62, -67, 15, -8, 11, 56, -54, 0, -16, 14, 7, -1, 57, -59, -4, 9, -8, 13, -9, 14, 5, -18, 72, -59, -4,
            -5, 16, -6, 62, -69, 6, 13, 4, -18, 16, 3, -4, 4, 3, -7, 63, -53, -2, -12, 71, -55, -18, 22, -1, -10, -3,
            12, -5, 2, 3, 4, -9, 0, 85, -81, 14, -13, 4, 2, 2, -4, 15, 70, -72, -9, 84, -77, -6, 10, 1, 3, -14, 85, -11,
            3, 64, -71, 74, -61, 7, -19, 76, -71, 74, -57, -13, 21, -16, 15, 55, -68, 15, -8, 11, 6, -13, 5, 7, -15, 21,
            -9, -4, 9, -8, 17, -19, -1, 19, 1, -1, -13, 1, 21, -16, -1, 14, 0, 8, -20, 20, -5, -47, -30, -3, 0, 85, -85,
            74, -65, -3, 58, 27, -79, 2, -3, 0, 49, -32, -16, 14, 7, -1, 29, -36, 9, -8, 80, -79, 2, -3, 0, 45, -28, 5,
            -16, -1, 51, -34, 5, -18, 34, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, -71, -11, 1, 5, 46, -43, 12, 0, 44,
            -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58, 27, -79, 2, -3, 0, 33,
            -19, -9, 14, 5, -18, 44, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, -81, 14, -13, 4, 2, 2, 11,
            24, -33, 12, 0, -6, 77, -66, -11, 12, 0, 44, -79, 2, -3, 0, 49, -28, -18, 20, 15, -37, 12, 12, 33, -36, 4,
            3, -7, 76, -64, -4, -13, 16, -12, 83, -82, 15, -8, 11, 15, -14, 40, -19, -22, 16, -3, -7, 9, 32, -22, -14,
            -2, 9, -2, 8, 26, -18, -14, 3, -6, 38, -20, -3, 9, 70, -69, -8, -2, 83, -53, 3, -29, 18, -1, -7, 21, -13, 4,
            16, -17, -12, -3, 14, 7, -1, 44, 27, 2, -3, 0, 40, -27, 7, -15, 43, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4,
            2, 0, -5, 3, 84, -66, 3, -1, -4, 4, 2, 18, -32, 20, -18, 0, 3, 58, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16,
            -6, 62, -52, -10, -7, 10, 3, -2, 15, -2, 56, -55, -18, 22, -1, -10, -3, 12, -5, 2, 66, -62, 4, -9, 0, 85,
            -81, 14, -13, 4, 2, 2, -4, 15, 35, -43, 12, 0, 44, 27, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -67,
            15, -8, 11, 56, -51, -14, 1, 68, -59, -4, 9, -8, -2, 6, 13, -18, 12, -5, 2, -79, 2, -3, 0, 52, -46, 1, 40,
            -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3,
            0, 85, -85, 74, -65, -3, 58, -55, 14, -13, 15, -8, -5, 85, -79, 2, -3, 0, 33, -19, -9, 14, 5, -18, 44, -36,
            9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, -84, 6, 13, 4, -18, 16, 70, -72, -10, 16, -7, -5, 84,
            -72, -4, 79, -67, 4, -18, 20, 0, 2, -17, 15, 70, -86, 15, -10, 13, 73, -67, 4, -18, 20, 40, 2, -3, 0, 34,
            -32, 20, -1, -7, -8, 3, 18, -1, -1, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -52, -10, -7, 10, 3,
            -2, 15, -2, 56, -55, -18, 22, -1, -10, -3, 12, -5, 2, 66, -62, 4, -9, 0, 85, -81, 14, -13, 4, 2, 2, -4, 15,
            70, -72, -9, 84, -77, -6, 10, 1, -5, 12, 12, -4, -9, 4, 2, 6, -9, 15, 70, -47, -30, -3, 0, 85, -85, 74, -65,
            -3, 58, 27, -79, 2, -3, 0, 49, -32, -16, 14, 7, -1, 29, -36, 9, -8, 80, -83, 13, -9, 14, 5, -18, 44, -36, 9,
            -8, 46, -44, 12, -20, 54, -28, -18, 20, 40, 0, 4, -18, 15, 1, -1, -4, 8, 72, -79, 2, -3, 0, 34, -32, 20, -1,
            -7, -8, 3, 18, -1, -1, 19, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, -47, -30, -3, 0, 85, -85, 74, -65, -3, 58,
            27, -79, 2, -3, 0, 40, -27, 7, -15, 43, -36, 9, -8, 29, -37, 12, 12, -4, -9, 4, 2, 0, -5, 3, 84, -82, -1,
            19, 1, -1, -13, 1, 84, -65, -12, 12, -20, 54, -28, -18, 20, 40, 2, -3, 0, 53, -82, 0, 20, -1, -7, -8, 3, 18,
            -1, -1, 70, -68, -12, 1, 4, -2, 13, -9, 14, 5, -18, 72, -59, -4, -5, 16, -6, 62, -52, -10, -7, 10, 3, -2,
            15, -2, 56, -55, -18, 22, -1, -10, -3, 12, -5, 2, 66, -62, 4, -9, 0, -18, -13, 4, 2, 2, -4, 15, 70, -68,
            -12, 1, 4, -2, 83, 0, 4, -18, 15, 1, -1, -4, 8, 72, -79, 2, -3, 0, 52, -46, 1, 5, 4, 7, 3, -18, 12, -5, 2,
            79, -83, 13, -9, 14, 5, -2, -10, 80, -81, 14, -14, 3, 10, 5, 2, 69};
    /**
     * Several decodeString calls build their offset by OR-ing this value with a constant, for
     * example decodeSeed | 0x852. It is not final, so assigning it changes which table bytes those
     * calls read, and with them every preference key and request argument derived that way.
     */
    private static int decodeSeed = 172;
    /**
     * This single Gson instance does all JSON work in this class: request bodies for threat
     * reports, parsing of data-sync and threat-info replies, and the per-record log text.
     */
    private static final Gson gson = new Gson();
    /**
     * fetchOtaUpdate treats this as an inclusive bound, because its loop runs while retry <=
     * maxRetriesTime. The default 2 therefore allows attempts at retry 0, 1 and 2, which is three
     * requests in all. The field is public and static, so setMaximumNetworkRetryTime or any direct
     * write changes the bound for every OTA fetch in the process.
     */
    public static int maxRetriesTime = 2;
    /**
     * Each asynchronous method wraps its work in a NamedRunnable with a decoded name and hands it
     * to this executor. Those methods therefore return before any network call happens, and their
     * outcome reaches the caller only through the handler or listener passed in.
     */
    private TaskExecutor taskExecutor = TaskExecutor.getInstance();

    /**
     * An OutOfMemoryError is skipped entirely: nothing is queued and nothing is logged. Any other
     * throwable is queued as a stack-trace report first and then written to the database log and
     * to VosLogger.
     */
    public static void reportUncaughtException(Thread thread, Throwable e, Context context) {
        try {
            if (!(e instanceof OutOfMemoryError)) {
                // This runs before the log lines, so the report is queued even if logging later
                // fails. saveStacktrace adds a row only when errorCode is 1 and
                // GuardState.logEnabled is set.
                saveStacktrace(e, context);
                String logKey = GuardState.cacheKey;
                // The thread name, a decoded separator and the exception message are joined here.
                // String concatenation never yields null, so the error != null check below always
                // passes, and a null message simply appears as the text "null".
                String error = thread.getName() + decodeString(encodedStrings[3390], 3344, encodedStrings[69])
                        + e.getMessage();
                DatabaseHandler logDb = GuardState.databaseHandler;
                if (logDb != null && logKey != null && error != null) {
                    logDb.addLog(logKey, error, true);
                }
                // The same text is sent again to VosLogger. Every VosLogger call in this class
                // uses the same two decoded tag arguments, so all of these entries share one tag
                // pair.
                VosLogger.logError(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                        decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                        thread.getName() + decodeString(encodedStrings[3390], 3344, encodedStrings[69]) + e.getMessage(),
                        true);
            }
        } catch (OutOfMemoryError ignored) {
            // nothing more can be reported without memory
        } catch (Throwable th) {
        }
    }

    /**
     * This is the worker body for postApplication. Its first argument is GuardState.payload, and
     * its decoded second argument is the same one saveApplication queues. Only VGException is
     * caught here, so a runtime exception from the connection propagates to the executor.
     */
    private static void handleApplicationPost(String payload, Context context, VTrackResponseHandler responseHandler) {
        try {
            // The negated table entry is used as the decode start and, OR-ed with 0x5a2, as the
            // offset. postApplicationSynchronous and saveApplication repeat this exact pair, so
            // all three produce the same string.
            int i = -encodedStrings[22];
            Response response = SecureHttpUrlConnection.post_urlconnection(GuardState.payload,
                    decodeString(i, i | 0x5a2, encodedStrings[231]), decodeString(-encodedStrings[22], 3460, encodedStrings[13]),
                    payload, context, null);
            // The status is turned into decimal text and checked against a decoded prefix.
            // postApplicationSynchronous, postStacktraceSynchronous, handleStacktraceResponse and
            // fetchOtaUpdate use the same prefix test. When the prefix does not match, the handler
            // is not called at all.
            String code = String.valueOf(response.responseCode);
            if (code.startsWith(decodeString(encodedStrings[749], encodedStrings[749] | 0xbcc, encodedStrings[18]))) {
                responseHandler.onApplicationResponse(new String(response.response, StandardCharsets.UTF_8));
            }
        } catch (VGException vger) {
            // On a VGException the handler still receives onApplicationResponse, but with a fixed
            // decoded string instead of a server body. The exception message is logged afterwards,
            // and only when it is not null.
            responseHandler.onApplicationResponse(decodeString(encodedStrings[1473], 3880, encodedStrings[231]));
            String logKey = GuardState.cacheKey;
            String message = vger.getMessage();
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && message != null) {
                logDb.addLog(logKey, message, true);
            }
        }
    }

    /**
     * This is the worker body for postDownloadCucKooFilterSignature. A null or empty request
     * returns at once without calling the listener, because TextUtils.isEmpty covers both cases.
     * The request goes through postUrlConnectionForTI with GuardState.cookie as its first
     * argument.
     */
    private static void postCucKooSignatureSync(String downloadSignJSONFileReq, Context context,
            FileStatusListener fileStatusListener) {
        try {
            if (!TextUtils.isEmpty(downloadSignJSONFileReq)) {
                Response response = SecureHttpUrlConnection.postUrlConnectionForTI(GuardState.cookie,
                        decodeString(encodedStrings[51], 3484, encodedStrings[2785]),
                        decodeString(-encodedStrings[22], 3460, encodedStrings[13]), downloadSignJSONFileReq, context, null);
                if (response != null) {
                    int statusCode = response.responseCode;
                    String logKey = GuardState.cacheKey;
                    // The status code is logged before the branch, so every reply code is
                    // recorded, including those that end in onCancel. The length argument here is
                    // a table entry minus one, so the decoded text has exactly as many characters
                    // as that entry's value.
                    String error = decodeString(encodedStrings[51], 2886, encodedStrings[63] - 1) + statusCode;
                    DatabaseHandler logDb = GuardState.databaseHandler;
                    if (logDb != null && logKey != null && error != null) {
                        logDb.addLog(logKey, error, true);
                    }
                    // Only an exact 200 counts as success; 204 and other 2xx codes cancel.
                    // onCancel receives a decoded prefix followed by the code, for example the
                    // prefix and then "404".
                    if (statusCode != 200) {
                        fileStatusListener.onCancel(decodeString(encodedStrings[51], 3859, -encodedStrings[1247]) + statusCode);
                        return;
                    }
                    // A 200 hands the body to onStart, not onSuccess. The body is decoded with the
                    // platform default charset, which is UTF-8 on Android, instead of the explicit
                    // UTF_8 used elsewhere in this class.
                    fileStatusListener.onStart(new String(response.response));
                } else {
                    String logKey = GuardState.cacheKey;
                    String error = decodeString(encodedStrings[51], 3834, encodedStrings[2467]);
                    DatabaseHandler logDb = GuardState.databaseHandler;
                    if (logDb != null && logKey != null && error != null) {
                        logDb.addLog(logKey, error, true);
                    }
                }
            }
        } catch (VGException vger) {
            // A VGException cancels with the same decoded prefix as a non-200 status, followed by
            // the exception message instead of a code, and then logs that message.
            fileStatusListener.onCancel(decodeString(encodedStrings[51], 3859, -encodedStrings[1247]) + vger.getMessage());
            String logKey = GuardState.cacheKey;
            String message = vger.getMessage();
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && message != null) {
                logDb.addLog(logKey, message, true);
            }
        }
    }

    /**
     * A negative limit restores the default of 2, and zero gives a single attempt. For example, a
     * limit of 5 lets fetchOtaUpdate try six times. The new value is logged with addLog's last
     * argument false.
     */
    public static void setMaximumNetworkRetryTime(int limit) {
        if (limit < 0) {
            maxRetriesTime = 2;
        } else {
            maxRetriesTime = limit;
        }
        String logKey = GuardState.cacheKey;
        String error = decodeString(encodedStrings[1067], 584, encodedStrings[1473]) + maxRetriesTime;
        DatabaseHandler logDb = GuardState.databaseHandler;
        if (logDb != null && logKey != null && error != null) {
            logDb.addLog(logKey, error, false);
        }
    }

    /**
     * Three outcomes are possible: offline, online with errorCode 1, and online with any other
     * errorCode. Only the second starts a network fetch, on the executor thread.
     */
    public void getOTAUpdate(OTAUpdateCheck mOTACheck, List extraParams, VTrackResponseHandler mResponseHandler,
            Context context) {
        // The connectivity check comes first. When the device is offline, the handler gets null
        // synchronously on the caller's thread. The decoded last part of this log line uses the
        // same arguments as the string fetchOtaUpdate compares VGException messages against, so
        // both paths describe the same condition.
        if (!Utility.isNetworkConnected(context)) {
            String logKey = GuardState.cacheKey;
            String check = String.valueOf(mOTACheck);
            String error = check + decodeString(encodedStrings[3390], 3344, encodedStrings[69])
                    + decodeString(encodedStrings[339], 1681, encodedStrings[62]);
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && error != null) {
                logDb.addLog(logKey, error, false);
            }
            dispatchOtaResponse(mOTACheck, mResponseHandler, null);
            return;
        }
        // When online but errorCode is not 1, nothing is queued and the handler is never called,
        // so a caller waiting on a callback will not receive one.
        if (GuardState.errorCode == 1) {
            this.taskExecutor.execute(new NamedRunnable(decodeString(encodedStrings[905], 1300, encodedStrings[58]),
                    () -> fetchOtaUpdate(mOTACheck, extraParams, context, mResponseHandler)));
        }
    }

    /**
     * This returns silently when errorCode is not 1. Otherwise it posts with GuardState.payload as
     * the first argument, and its decoded second argument is the same one
     * saveActivationThreatReport queues for later sending.
     */
    public void postActivationThreatReportSynchronous(String threatinfo, VTrackResponseHandler responseHandler,
            Context context) throws VGException, IOException, IllegalStateException {
        if (GuardState.errorCode == 1) {
            String logKey = GuardState.cacheKey;
            String error = decodeString(encodedStrings[0], 1082, encodedStrings[339]);
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && error != null) {
                logDb.addLog(logKey, error, true);
            }
            Response response = SecureHttpUrlConnection.post_urlconnection(GuardState.payload,
                    decodeString(-encodedStrings[22], 905, encodedStrings[1166]),
                    decodeString(-encodedStrings[22], 3460, encodedStrings[13]), threatinfo, context, null);
            int responseCode = response.responseCode;
            String logKey2 = GuardState.cacheKey;
            // The decoded label is joined with the numeric reply code for the log. The label's
            // start and offset both derive from table entry 18, whose value is OR-ed with 0x48a.
            String error2 = TextUtil.appendStringThenInt(new StringBuilder(),
                    decodeString(encodedStrings[18], encodedStrings[18] | 0x48a, encodedStrings[320]), responseCode);
            DatabaseHandler logDb2 = GuardState.databaseHandler;
            if (logDb2 != null && logKey2 != null && error2 != null) {
                logDb2.addLog(logKey2, error2, true);
            }
            // Both 200 and 204 are accepted. Any other code throws a VGException whose message is
            // the bare code, for example "500", so callers can read the status from getMessage.
            if (responseCode != 200 && responseCode != 204) {
                throw new VGException(String.valueOf(responseCode));
            }
            responseHandler.onThreatReportResponse(new String(response.response, StandardCharsets.UTF_8));
        }
    }

    /**
     * App info is resent only when its SHA-256 hash changes, unless is_sendNow forces a send. The
     * outcome is recorded in SecurePreferences: on success the hash and the "-1" marker are
     * stored, and on failure a timestamp is stored for postDataSyncCheck.
     */
    public void postAppInfoSynchronous(AppInfo2 appinfo, Context context, boolean is_sendNow)
            throws VGException, IOException {
        try {
            // The hash covers only the appinfo JSON, not the AuthRequest wrapper. A change in
            // deviceId or customerId alone therefore leaves adHash the same and does not trigger a
            // resend.
            String adHash = Utility.hash(JsonSerializer.toJson(appinfo), SHAMode.SHA256);
            AuthRequest appAuth = new AuthRequest();
            appAuth.adHash = adHash;
            appAuth.appInfo = appinfo;
            appAuth.customerId = String.valueOf(GuardState.timeout);
            appAuth.deviceId = GuardState.cacheKey;
            String apidata = JsonSerializer.toJson(appAuth);
            SecurePreferences preferences = SecurePreferences.getInstance(context);
            // On first use this key has no stored value, so previousAppInfoHash is whatever
            // SecurePreferences.get returns for a missing key. The null check below treats null as
            // "never sent".
            String previousAppInfoHash = preferences.get(
                    decodeString(-encodedStrings[432], decodeSeed | 0x852, encodedStrings[36]));
            String logKey = GuardState.cacheKey;
            String error = decodeString(encodedStrings[18], encodedStrings[18] | 0x703, encodedStrings[81])
                    + previousAppInfoHash;
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && error != null) {
                logDb.addLog(logKey, error, true);
            }
            VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                    decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                    decodeString(encodedStrings[18], encodedStrings[18] | 0x703, encodedStrings[81]) + previousAppInfoHash,
                    true);
            String logKey2 = GuardState.cacheKey;
            String error2 = decodeString(encodedStrings[18], encodedStrings[18] | 0x509, encodedStrings[81]) + adHash;
            DatabaseHandler logDb2 = GuardState.databaseHandler;
            if (logDb2 != null && logKey2 != null && error2 != null) {
                logDb2.addLog(logKey2, error2, true);
            }
            VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                    decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                    decodeString(encodedStrings[18], encodedStrings[18] | 0x509, encodedStrings[81]) + adHash, true);
            // A request is made when no hash is stored, when the stored hash differs, or when
            // is_sendNow is true. For example, if the stored hash equals the new one and
            // is_sendNow is false, the method returns without a request and without changing any
            // preference.
            if (previousAppInfoHash == null || !previousAppInfoHash.equals(adHash) || is_sendNow) {
                Response response = SecureHttpUrlConnection.post_urlconnection(GuardState.cookie,
                        decodeString(encodedStrings[51], 450, encodedStrings[2148]),
                        decodeString(-encodedStrings[22], 3460, encodedStrings[13]), apidata, context, null);
                int code = response.responseCode;
                String logKey3 = GuardState.cacheKey;
                String error3 = decodeString(encodedStrings[18], encodedStrings[18] | 0x8d2, -encodedStrings[223]) + code;
                DatabaseHandler logDb3 = GuardState.databaseHandler;
                if (logDb3 != null && logKey3 != null && error3 != null) {
                    logDb3.addLog(logKey3, error3, true);
                }
                VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                        decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                        decodeString(encodedStrings[18], encodedStrings[18] | 0x8d2, -encodedStrings[223]) + code, true);
                // Only 200 stores the new hash. It also writes "-1" under the key shared with
                // postDataSyncCheck, postDeviceInfoSynchronous and postThreatInfoSynchronous, and
                // postDataSyncCheck reads that value as having no failed send to follow up.
                if (response.responseCode == 200) {
                    String logKey4 = GuardState.cacheKey;
                    String error4 = decodeString(encodedStrings[18], encodedStrings[18] | 0xad6, encodedStrings[328])
                            + adHash;
                    DatabaseHandler logDb4 = GuardState.databaseHandler;
                    if (logDb4 != null && logKey4 != null && error4 != null) {
                        logDb4.addLog(logKey4, error4, true);
                    }
                    VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                            decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                            decodeString(encodedStrings[18], encodedStrings[18] | 0xad6, encodedStrings[328]) + adHash,
                            true);
                    preferences.put(decodeString(-encodedStrings[432], decodeSeed | 0x852, encodedStrings[36]), adHash);
                    preferences.put(decodeString(-encodedStrings[432], 2090, encodedStrings[169]), "-1");
                    return;
                }
                // On any other status the hash is not stored, so the next call sends again. The
                // current time in milliseconds goes under the shared key, and postDataSyncCheck
                // measures idle time from it.
                long currentTimeMs = System.currentTimeMillis();
                String logKey4 = GuardState.cacheKey;
                String error4 = decodeString(encodedStrings[1241], encodedStrings[1241] | 0x62d, encodedStrings[104])
                        + currentTimeMs;
                DatabaseHandler logDb4 = GuardState.databaseHandler;
                if (logDb4 != null && logKey4 != null && error4 != null) {
                    logDb4.addLog(logKey4, error4, true);
                }
                VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                        decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                        decodeString(encodedStrings[1241], encodedStrings[1241] | 0x62d, encodedStrings[104])
                                + currentTimeMs,
                        true);
                preferences.put(decodeString(-encodedStrings[432], 2090, encodedStrings[169]),
                        String.valueOf(currentTimeMs));
            }
        } catch (NoSuchAlgorithmException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * This is the asynchronous form of postApplicationSynchronous. When errorCode is not 1 the
     * payload is dropped and the handler is never called.
     */
    public void postApplication(String payload, VTrackResponseHandler responseHandler, Context context) {
        if (GuardState.errorCode == 1) {
            this.taskExecutor.execute(new NamedRunnable(decodeString(encodedStrings[1241], 3894, encodedStrings[33]),
                    () -> handleApplicationPost(payload, context, responseHandler)));
        }
    }

    /**
     * Unlike handleApplicationPost, a status failing the decoded-prefix test throws a VGException
     * carrying the code text. Exceptions from the connection reach the caller directly instead of
     * being turned into a handler call.
     */
    public void postApplicationSynchronous(String payload, VTrackResponseHandler responseHandler, Context context)
            throws VGException, IOException, IllegalStateException {
        if (GuardState.errorCode == 1) {
            int i = -encodedStrings[22];
            Response response = SecureHttpUrlConnection.post_urlconnection(GuardState.payload,
                    decodeString(i, i | 0x5a2, encodedStrings[231]), decodeString(-encodedStrings[22], 3460, encodedStrings[13]),
                    payload, context, null);
            String code = String.valueOf(response.responseCode);
            if (!code.startsWith(decodeString(encodedStrings[749], encodedStrings[749] | 0xbcc, encodedStrings[18]))) {
                throw new VGException(String.valueOf(response.responseCode));
            }
            responseHandler.onApplicationResponse(new String(response.response, StandardCharsets.UTF_8));
        }
    }

    /**
     * This sends only when an earlier send failed and recorded a timestamp under the shared key,
     * and that failure is at least the idle timeout in the past. A 200 reply is parsed, and its
     * three status fields are translated into Callback calls.
     */
    public void postDataSyncCheck(String payload, Context context, Callback callback) throws VGException {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        // This reads the shared key. Other methods write "-1" there after a successful send, or
        // the current milliseconds after a failed one.
        String previousTimeMs = preferences.get(decodeString(-encodedStrings[432], 2090, encodedStrings[169]));
        String logKey = GuardState.cacheKey;
        String error = TextUtil.appendTwoStrings(new StringBuilder(),
                decodeString(encodedStrings[1241], 3342, encodedStrings[25]), previousTimeMs);
        DatabaseHandler logDb = GuardState.databaseHandler;
        if (logDb != null && logKey != null && error != null) {
            logDb.addLog(logKey, error, true);
        }
        VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                TextUtil.appendTwoStrings(new StringBuilder(), decodeString(encodedStrings[1241], 3342, encodedStrings[25]),
                        previousTimeMs),
                true);
        long previousTime;
        // TextUtils.isEmpty covers both null and "", mapping them to -1. The stored "-1" also
        // parses to -1, so all three mean nothing is pending. A value that is not numeric makes
        // Long.parseLong throw NumberFormatException out of this method.
        if (TextUtils.isEmpty(previousTimeMs)) {
            previousTime = -1L;
        } else {
            previousTime = Long.parseLong(previousTimeMs);
        }
        long currentTimeMs = System.currentTimeMillis();
        // The threshold is in seconds, because idleDuration is computed in seconds below. The
        // default 86400 is 24 hours.
        int scopelessIdleTimeout = 86400;
        String prefixLabel = GuardState.prefixLabel;
        if (prefixLabel != null && prefixLabel.length() > 0) {
            try {
                // GuardState.prefixLabel is read as minutes and converted to seconds, so "30"
                // gives 1800. If parsing fails, the default 86400 stays and the catch logs that
                // value.
                scopelessIdleTimeout = Integer.parseInt(prefixLabel) * 60;
                String logKey2 = GuardState.cacheKey;
                String error2 = decodeString(encodedStrings[1241], 3276, encodedStrings[2215]) + scopelessIdleTimeout;
                DatabaseHandler logDb2 = GuardState.databaseHandler;
                if (logDb2 != null && logKey2 != null && error2 != null) {
                    logDb2.addLog(logKey2, error2, true);
                }
                VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                        decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                        decodeString(encodedStrings[1241], 3276, encodedStrings[2215]) + scopelessIdleTimeout, true);
            } catch (Exception e) {
                String logKey2 = GuardState.cacheKey;
                String error2 = TextUtil.appendStringThenInt(new StringBuilder(),
                        decodeString(encodedStrings[1241], 3229, encodedStrings[104]), scopelessIdleTimeout);
                DatabaseHandler logDb2 = GuardState.databaseHandler;
                if (logDb2 != null && logKey2 != null && error2 != null) {
                    logDb2.addLog(logKey2, error2, true);
                }
                VosLogger.logError(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                        decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                        TextUtil.appendStringThenInt(new StringBuilder(),
                                decodeString(encodedStrings[1241], 3229, encodedStrings[104]), scopelessIdleTimeout),
                        true);
            }
        }
        // The elapsed time is converted from milliseconds to whole seconds by integer division.
        // For example, a stored 1,000,000 and a current 87,400,000 give (86,400,000) / 1000 =
        // 86,400, which exactly meets the default threshold.
        long idleDuration = (currentTimeMs - previousTime) / 1000L;
        // The check previousTime > -1 limits sending to the case where a failure timestamp was
        // stored. With -1 the computed duration is huge, but this condition still blocks the send.
        if (GuardState.errorCode == 1 && previousTime > -1L && idleDuration >= scopelessIdleTimeout) {
            Response response = SecureHttpUrlConnection.post_urlconnection(GuardState.cookie,
                    decodeString(encodedStrings[51], decodeSeed | 0xd11, encodedStrings[25]),
                    decodeString(-encodedStrings[22], 3460, encodedStrings[13]), payload, context, null);
            int responseCode = response.responseCode;
            String logKey2 = GuardState.cacheKey;
            String error2 = TextUtil.appendStringThenInt(new StringBuilder(),
                    decodeString(encodedStrings[18], encodedStrings[18] | 0x40c, encodedStrings[234]), responseCode);
            DatabaseHandler logDb2 = GuardState.databaseHandler;
            if (logDb2 != null && logKey2 != null && error2 != null) {
                logDb2.addLog(logKey2, error2, true);
            }
            VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                    decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                    TextUtil.appendStringThenInt(new StringBuilder(),
                            decodeString(encodedStrings[18], encodedStrings[18] | 0x40c, encodedStrings[234]), responseCode),
                    true);
            // Only 200 is parsed. For other codes this method only logs, and the stored timestamp
            // is left unchanged, so the next call compares against the same earlier time.
            if (response.responseCode == 200) {
                String dataSyncCheckResult = new String(response.response);
                String logKey3 = GuardState.cacheKey;
                String error3 = TextUtil.appendTwoStrings(new StringBuilder(),
                        decodeString(encodedStrings[18], encodedStrings[18] | 0x895, encodedStrings[36]), dataSyncCheckResult);
                DatabaseHandler logDb3 = GuardState.databaseHandler;
                if (logDb3 != null && logKey3 != null && error3 != null) {
                    logDb3.addLog(logKey3, error3, true);
                }
                VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                        decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                        TextUtil.appendTwoStrings(new StringBuilder(),
                                decodeString(encodedStrings[18], encodedStrings[18] | 0x895, encodedStrings[36]),
                                dataSyncCheckResult),
                        true);
                DataSyncCheckRespond dataSyncCheckRespond = gson.fromJson(dataSyncCheckResult, DataSyncCheckRespond.class);
                // The three fields are checked on their own, and a value of 0 triggers each call.
                // If all three are 0, the calls run in the order onFinish, onStart, onProgress(1).
                if (dataSyncCheckRespond.finishStatus == 0) {
                    callback.onFinish();
                }
                if (dataSyncCheckRespond.startStatus == 0) {
                    callback.onStart();
                }
                if (dataSyncCheckRespond.progressStatus == 0) {
                    callback.onProgress(1);
                    return;
                }
                // Any progressStatus other than 0 reports onProgress(0). A 200 reply therefore
                // always produces exactly one onProgress call.
                callback.onProgress(0);
            }
        }
    }

    /**
     * This returns true only when the server answers with a 2xx status. It returns false after a
     * failed send and also when errorCode is not 1, in which case no request is made.
     */
    public boolean postDeviceInfoSynchronous(String apidata, Context context) throws VGException {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        if (GuardState.errorCode == 1) {
            String logKey = GuardState.cacheKey;
            String error = TextUtil.appendTwoStrings(new StringBuilder(),
                    decodeString(encodedStrings[1067], 1563, encodedStrings[119]), apidata);
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && error != null) {
                logDb.addLog(logKey, error, true);
            }
            VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                    decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                    TextUtil.appendTwoStrings(new StringBuilder(),
                            decodeString(encodedStrings[1067], 1563, encodedStrings[119]), apidata),
                    true);
            Response response = SecureHttpUrlConnection.post_urlconnection(GuardState.cookie,
                    decodeString(encodedStrings[51], 875, encodedStrings[867]),
                    decodeString(-encodedStrings[22], 3460, encodedStrings[13]), apidata, context, null);
            int responseCode = response.responseCode;
            String logKey2 = GuardState.cacheKey;
            String error2 = TextUtil.appendStringThenInt(new StringBuilder(),
                    decodeString(encodedStrings[18], encodedStrings[18] | 0x7f9, encodedStrings[901]), responseCode);
            DatabaseHandler logDb2 = GuardState.databaseHandler;
            if (logDb2 != null && logKey2 != null && error2 != null) {
                logDb2.addLog(logKey2, error2, true);
            }
            VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                    decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                    TextUtil.appendStringThenInt(new StringBuilder(),
                            decodeString(encodedStrings[18], encodedStrings[18] | 0x7f9, encodedStrings[901]), responseCode),
                    true);
            int statusCode = response.responseCode;
            // Any status from 200 to 299 counts as success here, a wider range than the exact-200
            // checks elsewhere in this class.
            if (statusCode >= 200 && statusCode < 300) {
                // A decoded marker is written under a key of its own. postMicsInfoSynchronous
                // compares and stores the same marker text, but under a different key.
                preferences.put(decodeString(-encodedStrings[432], 3740, -encodedStrings[920]),
                        decodeString(encodedStrings[352], 1801, encodedStrings[11]));
                // The shared timestamp key is reset to "-1", so postDataSyncCheck has no failed
                // send to retry after a successful one.
                preferences.put(decodeString(-encodedStrings[432], 2090, encodedStrings[169]), "-1");
                return true;
            }
            // On a non-2xx status the current milliseconds are stored under the shared key, and
            // the method then falls through to return false.
            long currentTimeMs = System.currentTimeMillis();
            String logKey3 = GuardState.cacheKey;
            String error3 = decodeString(encodedStrings[1241], encodedStrings[1241] | 0x62d, encodedStrings[104])
                    + currentTimeMs;
            DatabaseHandler logDb3 = GuardState.databaseHandler;
            if (logDb3 != null && logKey3 != null && error3 != null) {
                logDb3.addLog(logKey3, error3, true);
            }
            VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                    decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                    decodeString(encodedStrings[1241], encodedStrings[1241] | 0x62d, encodedStrings[104]) + currentTimeMs,
                    true);
            preferences.put(decodeString(-encodedStrings[432], 2090, encodedStrings[169]), String.valueOf(currentTimeMs));
        }
        return false;
    }

    /**
     * When errorCode is not 1 this returns without calling the listener. Otherwise the listener is
     * called later, from the executor thread, by postCucKooSignatureSync.
     */
    public void postDownloadCucKooFilterSignature(String downloadSignJSONFileReq, FileStatusListener fileStatusListener,
            Context context) {
        if (GuardState.errorCode != 1) {
            return;
        }
        this.taskExecutor.execute(new NamedRunnable(decodeString(encodedStrings[1241], 1833, encodedStrings[2148]),
                () -> postCucKooSignatureSync(downloadSignJSONFileReq, context, fileStatusListener)));
    }

    /**
     * This follows the same gate-then-execute pattern. handleCustomerExceptionList does the work
     * and reports success through onSuccess.
     */
    public void postDownloadCustomerExceptionList(String reqJSONStr, FileStatusListener fileStatusListener,
            Context mContext) {
        if (GuardState.errorCode != 1) {
            return;
        }
        this.taskExecutor.execute(new NamedRunnable(decodeString(encodedStrings[1241], 2847, encodedStrings[2148]),
                () -> handleCustomerExceptionList(reqJSONStr, mContext, fileStatusListener)));
    }

    /**
     * The decoded second argument matches the one saveHeartBeat queues. A 200 or 204 passes the
     * body to onThreatReportResponse. Other codes are only logged and no exception is thrown,
     * unlike postActivationThreatReportSynchronous.
     */
    public void postHeartBeatSynchronous(String apidata, VTrackResponseHandler responseHandler, Context context)
            throws VGException {
        if (GuardState.errorCode == 1) {
            Response response = SecureHttpUrlConnection.postUrlConnectionForTI(GuardState.cookie,
                    decodeString(encodedStrings[51], 1589, encodedStrings[3390]),
                    decodeString(-encodedStrings[22], 3460, encodedStrings[13]), apidata, context, null);
            int responseCode = response.responseCode;
            String logKey = GuardState.cacheKey;
            String error = TextUtil.appendStringThenInt(new StringBuilder(),
                    decodeString(encodedStrings[18], encodedStrings[18] | 0x2e2, -encodedStrings[1396]), responseCode);
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && error != null) {
                logDb.addLog(logKey, error, true);
            }
            if (responseCode == 200 || responseCode == 204) {
                responseHandler.onThreatReportResponse(new String(response.response, StandardCharsets.UTF_8));
            }
        }
    }

    /**
     * Mics info is sent until one send gets a 200. After that a stored marker makes every later
     * call skip the request.
     */
    public void postMicsInfoSynchronous(String apidata, Context context) throws VGException {
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        String previousMicsVersionCode = preferences.get(decodeString(-encodedStrings[432], 786, encodedStrings[1473]));
        String logKey = GuardState.cacheKey;
        String error = TextUtil.appendTwoStrings(new StringBuilder(),
                decodeString(encodedStrings[1241], 536, -encodedStrings[37]), previousMicsVersionCode);
        DatabaseHandler logDb = GuardState.databaseHandler;
        if (logDb != null && logKey != null && error != null) {
            logDb.addLog(logKey, error, true);
        }
        VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                TextUtil.appendTwoStrings(new StringBuilder(), decodeString(encodedStrings[1241], 536, -encodedStrings[37]),
                        previousMicsVersionCode),
                true);
        // The request goes out only when errorCode is 1 and the stored value differs from the
        // decoded marker. A missing value (null) also sends.
        if (GuardState.errorCode == 1 && (previousMicsVersionCode == null
                || !previousMicsVersionCode.equals(decodeString(encodedStrings[352], 1801, encodedStrings[11])))) {
            String logKey2 = GuardState.cacheKey;
            String error2 = TextUtil.appendTwoStrings(new StringBuilder(),
                    decodeString(encodedStrings[18], encodedStrings[18] | 0x98, encodedStrings[67]), apidata);
            DatabaseHandler logDb2 = GuardState.databaseHandler;
            if (logDb2 != null && logKey2 != null && error2 != null) {
                logDb2.addLog(logKey2, error2, true);
            }
            VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                    decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                    TextUtil.appendTwoStrings(new StringBuilder(),
                            decodeString(encodedStrings[18], encodedStrings[18] | 0x98, encodedStrings[67]), apidata),
                    true);
            Response response = SecureHttpUrlConnection.post_urlconnection(GuardState.cookie,
                    decodeString(encodedStrings[51], decodeSeed | 0xc41, encodedStrings[30]),
                    decodeString(-encodedStrings[22], 3460, encodedStrings[13]), apidata, context, null);
            // This fixed decoded line is written after the request returns, so its presence in the
            // log shows the call completed without throwing.
            String logKey3 = GuardState.cacheKey;
            String error3 = decodeString(encodedStrings[18], encodedStrings[18] | 0xb68, encodedStrings[356]);
            DatabaseHandler logDb3 = GuardState.databaseHandler;
            if (logDb3 != null && logKey3 != null && error3 != null) {
                logDb3.addLog(logKey3, error3, true);
            }
            VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                    decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                    decodeString(encodedStrings[18], encodedStrings[18] | 0xb68, encodedStrings[356]), true);
            int responseCode = response.responseCode;
            String logKey4 = GuardState.cacheKey;
            String error4 = TextUtil.appendStringThenInt(new StringBuilder(),
                    decodeString(encodedStrings[18], encodedStrings[18] | 0x867, -encodedStrings[223]), responseCode);
            DatabaseHandler logDb4 = GuardState.databaseHandler;
            if (logDb4 != null && logKey4 != null && error4 != null) {
                logDb4.addLog(logKey4, error4, true);
            }
            // Only 200 stores the marker. After any other status nothing is stored, so the next
            // call sends again.
            if (response.responseCode == 200) {
                preferences.put(decodeString(-encodedStrings[432], 786, encodedStrings[1473]),
                        decodeString(encodedStrings[352], 1801, encodedStrings[11]));
            }
        }
    }

    /**
     * Requires both errorCode == 1 and GuardState.logEnabled. With either unset the payload is
     * dropped.
     */
    public void postStacktrace(String payload, VTrackResponseHandler responseHandler, Context context) {
        if (GuardState.errorCode == 1 && GuardState.logEnabled) {
            // The worker is handleStacktraceResponse. It reports success through
            // onStacktraceResponse but reports a VGException through onApplicationResponse.
            this.taskExecutor.execute(new NamedRunnable(decodeString(encodedStrings[1241], 307, encodedStrings[99]),
                    () -> handleStacktraceResponse(payload, context, responseHandler)));
        }
    }

    /**
     * The gate matches postStacktrace. The decoded second argument is the same one both
     * saveStacktrace methods queue. A status failing the decoded-prefix test throws a VGException
     * carrying the code text.
     */
    public void postStacktraceSynchronous(String payload, VTrackResponseHandler responseHandler, Context context)
            throws VGException, IllegalStateException {
        if (GuardState.errorCode == 1 && GuardState.logEnabled) {
            Response response = SecureHttpUrlConnection.post_urlconnection(GuardState.payload,
                    decodeString(encodedStrings[1067], decodeSeed | 0xb01, encodedStrings[38]),
                    decodeString(-encodedStrings[22], 3460, encodedStrings[13]), payload, context, null);
            String code = String.valueOf(response.responseCode);
            if (!code.startsWith(decodeString(encodedStrings[749], encodedStrings[749] | 0xbcc, encodedStrings[18]))) {
                throw new VGException(String.valueOf(response.responseCode));
            }
            responseHandler.onStacktraceResponse(new String(response.response, StandardCharsets.UTF_8));
        }
    }

    /**
     * Works in two stages with no errorCode gate. requestRecord is posted first. Unless that
     * reply's code is 7011, threatinfo is posted to the same decoded target. A 7011 in either
     * reply marks the stored threat records as synchronised.
     */
    public void postThreatInfoSynchronous(ThreatReportModel requestRecord, ThreatReportModel threatinfo, Context context)
            throws VGException, IOException {
        String json = gson.toJson(requestRecord);
        String logKey = GuardState.cacheKey;
        String error = TextUtil.appendTwoStrings(new StringBuilder(),
                decodeString(encodedStrings[1067], 242, encodedStrings[119]), json);
        DatabaseHandler logDb = GuardState.databaseHandler;
        if (logDb != null && logKey != null && error != null) {
            logDb.addLog(logKey, error, true);
        }
        VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                TextUtil.appendTwoStrings(new StringBuilder(), decodeString(encodedStrings[1067], 242, encodedStrings[119]),
                        json),
                true);
        SecurePreferences preferences = SecurePreferences.getInstance(context);
        // Both stages use postUrlConnectionForTI with GuardState.cookie and identical decoded
        // arguments, so only the JSON body differs between them.
        Response response = SecureHttpUrlConnection.postUrlConnectionForTI(GuardState.cookie,
                decodeString(encodedStrings[51], 1359, encodedStrings[40]),
                decodeString(-encodedStrings[22], 3460, encodedStrings[13]), json, context, null);
        int responseCode = response.responseCode;
        String logKey2 = GuardState.cacheKey;
        String error2 = TextUtil.appendStringThenInt(new StringBuilder(),
                decodeString(encodedStrings[1067], 2637, encodedStrings[212]), responseCode);
        DatabaseHandler logDb2 = GuardState.databaseHandler;
        if (logDb2 != null && logKey2 != null && error2 != null) {
            logDb2.addLog(logKey2, error2, true);
        }
        VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                TextUtil.appendStringThenInt(new StringBuilder(),
                        decodeString(encodedStrings[1067], 2637, encodedStrings[212]), responseCode),
                true);
        // A non-200 first reply stores the current milliseconds under the shared key for
        // postDataSyncCheck and skips the second stage entirely.
        if (responseCode != 200) {
            long currentTimeMs = System.currentTimeMillis();
            String logKey3 = GuardState.cacheKey;
            String error3 = decodeString(encodedStrings[1067], 2705, encodedStrings[0]) + currentTimeMs;
            DatabaseHandler logDb3 = GuardState.databaseHandler;
            if (logDb3 != null && logKey3 != null && error3 != null) {
                logDb3.addLog(logKey3, error3, true);
            }
            VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                    decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                    decodeString(encodedStrings[1067], 2705, encodedStrings[0]) + currentTimeMs, true);
            preferences.put(decodeString(-encodedStrings[432], 2090, encodedStrings[169]), String.valueOf(currentTimeMs));
            return;
        }
        // The shared key is reset before the body is parsed, so even if parsing or
        // Integer.parseInt fails below, the pending marker is already cleared.
        preferences.put(decodeString(-encodedStrings[432], 2090, encodedStrings[169]), "-1");
        String result = new String(response.response);
        String logKey3 = GuardState.cacheKey;
        String error3 = TextUtil.appendTwoStrings(new StringBuilder(),
                decodeString(encodedStrings[1067], 3954, -encodedStrings[1396]), result);
        DatabaseHandler logDb3 = GuardState.databaseHandler;
        if (logDb3 != null && logKey3 != null && error3 != null) {
            logDb3.addLog(logKey3, error3, true);
        }
        VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                TextUtil.appendTwoStrings(new StringBuilder(),
                        decodeString(encodedStrings[1067], 3954, -encodedStrings[1396]), result),
                true);
        SendThreatInfoRespondModel threatInfoRespondModel = gson.fromJson(result, SendThreatInfoRespondModel.class);
        String logKey4 = GuardState.cacheKey;
        String error4 = decodeString(encodedStrings[1067], 678, encodedStrings[212]) + threatInfoRespondModel.code;
        DatabaseHandler logDb4 = GuardState.databaseHandler;
        if (logDb4 != null && logKey4 != null && error4 != null) {
            logDb4.addLog(logKey4, error4, true);
        }
        VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                decodeString(encodedStrings[1067], 678, encodedStrings[212]) + threatInfoRespondModel.code, true);
        // A code that is not numeric, or a null code, makes Integer.parseInt throw
        // NumberFormatException out of this method.
        int code = Integer.parseInt(threatInfoRespondModel.code);
        String logKey5 = GuardState.cacheKey;
        String error5 = TextUtil.appendStringThenInt(new StringBuilder(),
                decodeString(encodedStrings[1067], 3422, encodedStrings[720]), code);
        DatabaseHandler logDb5 = GuardState.databaseHandler;
        if (logDb5 != null && logKey5 != null && error5 != null) {
            logDb5.addLog(logKey5, error5, true);
        }
        VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                TextUtil.appendStringThenInt(new StringBuilder(),
                        decodeString(encodedStrings[1067], 3422, encodedStrings[720]), code),
                true);
        // On 7011, every record returned by getThreatRecords is marked synchronised and written
        // back, not only the records named in requestRecord. The shared key is reset again, and
        // the second stage is skipped.
        if (code == 7011) {
            DatabaseHandler dbHandler = GuardState.databaseHandler;
            // The cast is unchecked, and the database handler is used here without the null check
            // applied to the logging handles.
            for (ThreatRecord t : (ArrayList<ThreatRecord>) dbHandler.getThreatRecords()) {
                t.synchronised = true;
                String logKey6 = GuardState.cacheKey;
                String error6 = decodeString(encodedStrings[1067], 2385, encodedStrings[1067]) + gson.toJson(t);
                DatabaseHandler logDb6 = GuardState.databaseHandler;
                if (logDb6 != null && logKey6 != null && error6 != null) {
                    logDb6.addLog(logKey6, error6, true);
                }
                VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                        decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                        decodeString(encodedStrings[1067], 2385, encodedStrings[1067]) + gson.toJson(t), true);
                dbHandler.updateThreatRecord(t);
            }
            preferences.put(decodeString(-encodedStrings[432], 2090, encodedStrings[169]), "-1");
            return;
        }
        // This point is reached only after a 200 first reply whose code is not 7011, and then
        // threatinfo is serialised and sent.
        String json2 = gson.toJson(threatinfo);
        String logKey6 = GuardState.cacheKey;
        String error6 = TextUtil.appendTwoStrings(new StringBuilder(),
                decodeString(encodedStrings[1067], decodeSeed | 0x900, encodedStrings[67]), json2);
        DatabaseHandler logDb6 = GuardState.databaseHandler;
        if (logDb6 != null && logKey6 != null && error6 != null) {
            logDb6.addLog(logKey6, error6, true);
        }
        VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                TextUtil.appendTwoStrings(new StringBuilder(),
                        decodeString(encodedStrings[1067], decodeSeed | 0x900, encodedStrings[67]), json2),
                true);
        Response response2 = SecureHttpUrlConnection.postUrlConnectionForTI(GuardState.cookie,
                decodeString(encodedStrings[51], 1359, encodedStrings[40]),
                decodeString(-encodedStrings[22], 3460, encodedStrings[13]), json2, context, null);
        int responseCode2 = response2.responseCode;
        String logKey7 = GuardState.cacheKey;
        String error7 = TextUtil.appendStringThenInt(new StringBuilder(),
                decodeString(encodedStrings[1067], 3690, encodedStrings[226]), responseCode2);
        DatabaseHandler logDb7 = GuardState.databaseHandler;
        if (logDb7 != null && logKey7 != null && error7 != null) {
            logDb7.addLog(logKey7, error7, true);
        }
        VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                TextUtil.appendStringThenInt(new StringBuilder(),
                        decodeString(encodedStrings[1067], 3690, encodedStrings[226]), responseCode2),
                true);
        // Only 200 is examined. Other second-stage codes are only logged, and the shared key keeps
        // the "-1" written earlier.
        if (responseCode2 == 200) {
            String result2 = new String(response2.response);
            SendThreatInfoRespondModel threatInfoRespondModel2 = gson.fromJson(result2, SendThreatInfoRespondModel.class);
            String logKey8 = GuardState.cacheKey;
            String error8 = TextUtil.appendTwoStrings(new StringBuilder(),
                    decodeString(encodedStrings[1067], 1439, encodedStrings[21]), result2);
            DatabaseHandler logDb8 = GuardState.databaseHandler;
            if (logDb8 != null && logKey8 != null && error8 != null) {
                logDb8.addLog(logKey8, error8, true);
            }
            VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                    decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                    TextUtil.appendTwoStrings(new StringBuilder(),
                            decodeString(encodedStrings[1067], 1439, encodedStrings[21]), result2),
                    true);
            String logKey9 = GuardState.cacheKey;
            String error9 = decodeString(encodedStrings[1067], 1236, encodedStrings[21]) + threatInfoRespondModel2.code;
            DatabaseHandler logDb9 = GuardState.databaseHandler;
            if (logDb9 != null && logKey9 != null && error9 != null) {
                logDb9.addLog(logKey9, error9, true);
            }
            VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                    decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                    decodeString(encodedStrings[1067], 1236, encodedStrings[21]) + threatInfoRespondModel2.code, true);
            // A 7011 here marks records exactly as the first stage does. Any other code leaves
            // every record untouched.
            if (Integer.parseInt(threatInfoRespondModel2.code) == 7011) {
                DatabaseHandler dbHandler2 = GuardState.databaseHandler;
                for (ThreatRecord t2 : (ArrayList<ThreatRecord>) dbHandler2.getThreatRecords()) {
                    t2.synchronised = true;
                    String logKey10 = GuardState.cacheKey;
                    // Here the length argument is the literal 89, so the decoded label is 90
                    // characters long.
                    String error10 = decodeString(encodedStrings[1067], 396, 89) + gson.toJson(t2);
                    DatabaseHandler logDb10 = GuardState.databaseHandler;
                    if (logDb10 != null && logKey10 != null && error10 != null) {
                        logDb10.addLog(logKey10, error10, true);
                    }
                    VosLogger.logInfo(decodeString(encodedStrings[339], 3490, encodedStrings[11]),
                            decodeString(encodedStrings[2], 1902, encodedStrings[13]),
                            decodeString(encodedStrings[1067], 396, 89) + gson.toJson(t2), true);
                    dbHandler2.updateThreatRecord(t2);
                }
                preferences.put(decodeString(-encodedStrings[432], 2090, encodedStrings[169]), "-1");
            }
        }
    }

    /**
     * The gate returns at once when errorCode is not 1. The worker is
     * handleCfsExceptionListUpdate, which passes a 200 body to the listener's onError.
     */
    public void postUpdateCheckCFSExceptionList(String downloadSignJSONFileReq, FileStatusListener fileStatusListener,
            Context context) {
        if (GuardState.errorCode != 1) {
            return;
        }
        this.taskExecutor.execute(new NamedRunnable(decodeString(encodedStrings[1241], 1330, encodedStrings[1166]),
                () -> handleCfsExceptionListUpdate(downloadSignJSONFileReq, context, fileStatusListener)));
    }

    /**
     * The threatKey is stored as the body of a queued POST, under the same decoded target
     * postActivationThreatReportSynchronous uses. The work is then enqueued for
     * ProcessHttpRequestIntentService. The handler is closed only after both steps.
     */
    public void saveActivationThreatReport(String threatKey, Context context) {
        if (GuardState.errorCode == 1) {
            DatabaseHandler db = GuardState.databaseHandler;
            db.addHttpRequest(new HttpRequest(decodeString(-encodedStrings[22], 905, encodedStrings[1166]), threatKey,
                    HttpRequest.HttpMethod.POST.getIndex()));
            ProcessHttpRequestIntentService.enqueueWork(context);
            db.close();
        }
    }

    /**
     * The row reuses the start and offset pair from postApplication, so the queued request has the
     * same target as the direct send.
     */
    public void saveApplication(String payload, Context context) {
        if (GuardState.errorCode == 1) {
            DatabaseHandler db = GuardState.databaseHandler;
            int i = -encodedStrings[22];
            db.addHttpRequest(new HttpRequest(decodeString(i, i | 0x5a2, encodedStrings[231]), payload,
                    HttpRequest.HttpMethod.POST.getIndex()));
            ProcessHttpRequestIntentService.enqueueWork(context);
            db.close();
        }
    }

    /**
     * errorCode is logged before the gate, so a skipped heartbeat still leaves a trace. Unlike the
     * other save methods, this one starts the service with Context.startService instead of
     * enqueueWork.
     */
    public void saveHeartBeat(String payload, Context context) {
        String logKey = GuardState.cacheKey;
        String error = decodeString(encodedStrings[1473], encodedStrings[1473] | 0xacf, encodedStrings[2467])
                + GuardState.errorCode;
        DatabaseHandler logDb = GuardState.databaseHandler;
        if (logDb != null && logKey != null && error != null) {
            logDb.addLog(logKey, error, true);
        }
        if (GuardState.errorCode == 1) {
            DatabaseHandler db = GuardState.databaseHandler;
            db.addHttpRequest(new HttpRequest(decodeString(encodedStrings[51], 1589, encodedStrings[3390]), payload,
                    HttpRequest.HttpMethod.POST.getIndex()));
            context.startService(new Intent(context, ProcessHttpRequestIntentService.class));
            db.close();
        }
    }

    /**
     * The database null check covers only adding the row. enqueueWork runs whenever the gate
     * passes, so the service starts even if no row was added.
     */
    public void saveStacktrace(String payload, Context context) {
        if (GuardState.errorCode == 1 && GuardState.logEnabled) {
            DatabaseHandler database = GuardState.databaseHandler;
            if (database != null) {
                database.addHttpRequest(new HttpRequest(
                        decodeString(encodedStrings[1067], decodeSeed | 0xb01, encodedStrings[38]), payload,
                        HttpRequest.HttpMethod.POST.getIndex()));
                database.close();
            }
            ProcessHttpRequestIntentService.enqueueWork(context);
        }
    }

    /**
     * The reply is routed by check type, and a null response is passed through unchanged. A value
     * not listed in the switch produces no callback. Exceptions from the handler, and the
     * NullPointerException from switching on a null mOTACheck, are caught and logged, so they
     * never reach fetchOtaUpdate.
     */
    private static void dispatchOtaResponse(OTAUpdateCheck mOTACheck, VTrackResponseHandler mResponseHandler,
            String response) {
        try {
            switch (mOTACheck) {
                case FIRMWARE:
                    mResponseHandler.onFirmwareResponse(response);
                    return;
                case SIGNATURE:
                    mResponseHandler.onSignatureResponse(response);
                    return;
                case PROFILE:
                    mResponseHandler.onProfileResponse(response);
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            String logKey = GuardState.cacheKey;
            String error = TextUtil.appendStringAndError(
                    new StringBuilder().append(decodeString(encodedStrings[1473], 981, encodedStrings[5])).append(mOTACheck),
                    decodeString(-encodedStrings[920], encodedStrings[347], encodedStrings[33]), e);
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && error != null) {
                logDb.addLog(logKey, error, true);
            }
        }
    }

    /**
     * This is the worker body for postDownloadCustomerExceptionList. Here a 200 reports onSuccess
     * with the body, while other codes and a VGException report onCancel with a decoded prefix.
     */
    private static void handleCustomerExceptionList(String reqJSONStr, Context mContext,
            FileStatusListener fileStatusListener) {
        try {
            if (!TextUtils.isEmpty(reqJSONStr)) {
                // Unlike most calls in this class, the decode offset here is itself a table entry
                // rather than a constant.
                Response resp = SecureHttpUrlConnection.post_urlconnection(GuardState.cookie,
                        decodeString(encodedStrings[51], encodedStrings[1241], encodedStrings[335]),
                        decodeString(-encodedStrings[22], 3460, encodedStrings[13]), reqJSONStr, mContext, null);
                if (resp != null) {
                    int statusCode = resp.responseCode;
                    String logKey = GuardState.cacheKey;
                    String error = decodeString(encodedStrings[51], encodedStrings[51] | 0x1a0, -encodedStrings[920])
                            + statusCode;
                    DatabaseHandler logDb = GuardState.databaseHandler;
                    if (logDb != null && logKey != null && error != null) {
                        logDb.addLog(logKey, error, true);
                    }
                    if (statusCode != 200) {
                        fileStatusListener.onCancel(decodeString(encodedStrings[51], 3776, -encodedStrings[37]) + statusCode);
                        return;
                    }
                    fileStatusListener.onSuccess(new String(resp.response));
                } else {
                    String logKey = GuardState.cacheKey;
                    String error = decodeString(encodedStrings[51], 294, encodedStrings[67]);
                    DatabaseHandler logDb = GuardState.databaseHandler;
                    if (logDb != null && logKey != null && error != null) {
                        logDb.addLog(logKey, error, true);
                    }
                }
            }
        } catch (VGException vger) {
            fileStatusListener.onCancel(decodeString(encodedStrings[51], 3776, -encodedStrings[37]) + vger.getMessage());
            String logKey = GuardState.cacheKey;
            String message = vger.getMessage();
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && message != null) {
                logDb.addLog(logKey, message, true);
            }
        }
    }

    /**
     * reportUncaughtException calls this. The error is turned into text by
     * ErrorReporter.toReportString. A null payload or null handler adds no row, but enqueueWork
     * still runs whenever the gate passes.
     */
    public static void saveStacktrace(Throwable ex, Context context) {
        if (GuardState.errorCode == 1 && GuardState.logEnabled) {
            DatabaseHandler database = GuardState.databaseHandler;
            String payload = ErrorReporter.toReportString(ex);
            if (payload != null && database != null) {
                database.addHttpRequest(new HttpRequest(
                        decodeString(encodedStrings[1067], decodeSeed | 0xb01, encodedStrings[38]), payload,
                        HttpRequest.HttpMethod.POST.getIndex()));
                database.close();
            }
            ProcessHttpRequestIntentService.enqueueWork(context);
        }
    }

    /**
     * A URL is picked by check type and query parameters are appended. A GET is then tried up to
     * maxRetriesTime + 1 times. The result, text or null, is always handed to dispatchOtaResponse.
     */
    private void fetchOtaUpdate(OTAUpdateCheck mOTACheck, List extraParams, Context context,
            VTrackResponseHandler mResponseHandler) {
        try {
            String response = null;
            String urlParams = "";
            String url;
            // The default branch leaves url as "", and the loop still issues requests with only
            // the parameter text as the address.
            switch (mOTACheck) {
                case FIRMWARE:
                    url = decodeString(encodedStrings[14], 919, encodedStrings[33]);
                    break;
                case SIGNATURE:
                    url = decodeString(encodedStrings[1067], 2571, encodedStrings[13]);
                    break;
                case PROFILE:
                    url = decodeString(encodedStrings[1241], encodedStrings[1241] | 0xca3, encodedStrings[11]);
                    break;
                default:
                    url = "";
                    break;
            }
            // URLEncodedUtils.format joins name=value pairs with "&" using a decoded charset name.
            // For example, the pairs a=1 and b=2 give "a=1&b=2", which then gets a decoded prefix.
            // An empty result stays "", so no prefix is added.
            if (extraParams != null) {
                String paramString = URLEncodedUtils.format(extraParams,
                        decodeString(encodedStrings[19], 2980, encodedStrings[9]));
                urlParams = !TextUtils.isEmpty(paramString)
                        ? decodeString(-encodedStrings[2462], 2705, encodedStrings[18]) + paramString
                        : paramString;
            }
            int retry = 0;
            boolean success = false;
            boolean retryWebServiceSettings = true;
            // The loop stops when the count passes the limit, when a prefix-matching status is
            // seen, or when a VGException reports the network-down message.
            while (retry <= maxRetriesTime && !success && retryWebServiceSettings) {
                try {
                    Response serverResponse = SecureHttpUrlConnection.get_urlconnection(GuardState.payload,
                            url + urlParams, context, null);
                    String code = String.valueOf(serverResponse.responseCode);
                    if (code.startsWith(decodeString(encodedStrings[749], encodedStrings[749] | 0xbcc, encodedStrings[18]))) {
                        response = new String(serverResponse.response, StandardCharsets.UTF_8);
                        success = true;
                    }
                    // Validation runs on every attempt. A non-matching status leaves response null
                    // and so also writes this log. A matching status with an invalid body sets
                    // response to null while success stays true, so the loop ends and null is
                    // dispatched without another attempt.
                    if (!isValidResponse(response)) {
                        String logKey = GuardState.cacheKey;
                        String error = String.valueOf(mOTACheck)
                                + decodeString(encodedStrings[18], encodedStrings[18] | 0x9d3, encodedStrings[63] - 1);
                        DatabaseHandler logDb = GuardState.databaseHandler;
                        if (logDb != null && logKey != null && error != null) {
                            logDb.addLog(logKey, error, true);
                        }
                        response = null;
                    }
                } catch (VGException vger) {
                    // a network-down error ends the retries
                    if (decodeString(encodedStrings[339], 1681, encodedStrings[62]).equals(vger.getMessage())) {
                        // Any other VGException message leaves retryWebServiceSettings true, so
                        // attempts continue until the count runs out.
                        retryWebServiceSettings = false;
                    }
                    String logKey = GuardState.cacheKey;
                    String error = decodeString(encodedStrings[905], 789, encodedStrings[50]) + mOTACheck
                            + decodeString(encodedStrings[3390], 3344, encodedStrings[69]) + vger.getMessage();
                    DatabaseHandler logDb = GuardState.databaseHandler;
                    if (logDb != null && logKey != null && error != null) {
                        logDb.addLog(logKey, error, true);
                    }
                }
                // The count advances after every attempt, whatever its outcome, and there is no
                // delay between attempts.
                retry++;
            }
            // After the loop, response is either the validated body or null, because every failed
            // attempt leaves or resets it to null.
            dispatchOtaResponse(mOTACheck, mResponseHandler, response);
        } catch (Exception e) {
            // Any exception outside the inner catch, such as from the switch or from URL
            // formatting, is logged here, and the handler is still called once with null.
            String logKey = GuardState.cacheKey;
            String error = TextUtil.appendStringAndError(
                    new StringBuilder().append(decodeString(encodedStrings[905], 2153, encodedStrings[10])).append(mOTACheck),
                    decodeString(encodedStrings[3390], 3344, encodedStrings[69]), e);
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && error != null) {
                logDb.addLog(logKey, error, true);
            }
            dispatchOtaResponse(mOTACheck, mResponseHandler, null);
        }
    }

    /**
     * This is the worker body for postStacktrace. A status passing the decoded-prefix test goes to
     * onStacktraceResponse. A VGException instead produces onApplicationResponse with a fixed
     * decoded string.
     */
    private static void handleStacktraceResponse(String payload, Context context, VTrackResponseHandler responseHandler) {
        try {
            Response response = SecureHttpUrlConnection.post_urlconnection(GuardState.payload,
                    decodeString(encodedStrings[1067], decodeSeed | 0xb01, encodedStrings[38]),
                    decodeString(-encodedStrings[22], 3460, encodedStrings[13]), payload, context, null);
            String code = String.valueOf(response.responseCode);
            if (code.startsWith(decodeString(encodedStrings[749], encodedStrings[749] | 0xbcc, encodedStrings[18]))) {
                responseHandler.onStacktraceResponse(new String(response.response, StandardCharsets.UTF_8));
            }
        } catch (VGException vger) {
            responseHandler.onApplicationResponse(decodeString(encodedStrings[1473], 100, encodedStrings[62]));
            String logKey = GuardState.cacheKey;
            String message = vger.getMessage();
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && message != null) {
                logDb.addLog(logKey, message, true);
            }
        }
    }

    /**
     * A response is checked by Utility.isValidPayload. If its last two characters equal either of
     * two decoded two-character strings, they are stripped first. Null or whitespace-only input
     * returns false.
     */
    private static boolean isValidResponse(String str) {
        if (str != null && str.trim().length() > 0) {
            String last_two = "";
            try {
                // The emptiness test trims, but this uses the untrimmed string. For "abc" the
                // result is "bc". For a one-character string like "x" the index is -1, so the
                // exception is caught and last_two stays "".
                last_two = str.substring(str.length() - 2);
            } catch (IndexOutOfBoundsException e) {
                // shorter than two characters
            }
            if (last_two.length() == 2) {
                if (last_two.equals(decodeString(encodedStrings[2148], 3038, encodedStrings[69]))
                        || last_two.equals(decodeString(encodedStrings[2148], 3343, encodedStrings[69]))) {
                    try {
                        // Only the text before the two-character suffix is validated. For example,
                        // a length-10 response checks characters 0 to 7.
                        return Utility.isValidPayload(str.substring(0, str.length() - 2));
                    } catch (IndexOutOfBoundsException e) {
                        // falls back to checking the whole response
                    }
                }
            }
            // This is reached when there is no matching suffix, when the string is shorter than
            // two characters, or when stripping failed, and then the whole response is validated.
            return Utility.isValidPayload(str);
        }
        return false;
    }

    /**
     * This is the worker body for postUpdateCheckCFSExceptionList. A 200 passes the body to the
     * listener's onError. Other codes and a VGException cancel with a decoded prefix. An empty
     * request returns with no callback.
     */
    private static void handleCfsExceptionListUpdate(String downloadSignJSONFileReq, Context context,
            FileStatusListener fileStatusListener) {
        try {
            if (!TextUtils.isEmpty(downloadSignJSONFileReq)) {
                Response resp = SecureHttpUrlConnection.post_urlconnection(GuardState.cookie,
                        decodeString(encodedStrings[51], encodedStrings[51] | 0x9a8, encodedStrings[2467]),
                        decodeString(-encodedStrings[22], 3460, encodedStrings[13]), downloadSignJSONFileReq, context, null);
                if (resp != null) {
                    int statusCode = resp.responseCode;
                    String logKey = GuardState.cacheKey;
                    String error = decodeString(encodedStrings[51], 2976, encodedStrings[119]) + statusCode;
                    DatabaseHandler logDb = GuardState.databaseHandler;
                    if (logDb != null && logKey != null && error != null) {
                        logDb.addLog(logKey, error, true);
                    }
                    if (statusCode != 200) {
                        fileStatusListener.onCancel(decodeString(encodedStrings[51], 1944, encodedStrings[2142]) + statusCode);
                        return;
                    }
                    // The body is decoded with the platform default charset, as in the other
                    // listener paths.
                    fileStatusListener.onError(new String(resp.response));
                } else {
                    String logKey = GuardState.cacheKey;
                    String error = decodeString(encodedStrings[51], 847, encodedStrings[24]);
                    DatabaseHandler logDb = GuardState.databaseHandler;
                    if (logDb != null && logKey != null && error != null) {
                        logDb.addLog(logKey, error, true);
                    }
                }
            }
        } catch (VGException vger) {
            fileStatusListener.onCancel(decodeString(encodedStrings[51], 1944, encodedStrings[2142]) + vger.getMessage());
            String logKey = GuardState.cacheKey;
            // Unlike the other two listener workers, this logs a decoded prefix followed by the
            // message rather than the bare message. Since the prefix makes the text non-null, the
            // line is written even when the message is null.
            String error = decodeString(encodedStrings[51], 3080, encodedStrings[2142]) + vger.getMessage();
            DatabaseHandler logDb = GuardState.databaseHandler;
            if (logDb != null && logKey != null && error != null) {
                logDb.addLog(logKey, error, true);
            }
        }
    }

    // Rebuilds a string of length + 1 characters from the delta-encoded table
    private static String decodeString(int start, int offset, int length) {
        // The output has one more byte than the length argument, so length must be at least 0.
        // With -1 the array is empty, and the first write throws ArrayIndexOutOfBoundsException.
        int size = length + 1;
        // The first output byte is start plus 32. For example, a start of 40 gives 72 as byte 0.
        int current = start + 32;
        // Reads begin one past 3957 - offset, because index is incremented before each read. The
        // bytes at 3958 - offset through 3957 - offset + length must lie inside the table.
        int index = 3957 - offset;
        byte[] out = new byte[size];
        int last = size - 1;
        int pos = 0;
        while (true) {
            // Only the low 8 bits of current are kept, so values outside the byte range wrap.
            out[pos] = (byte) current;
            if (pos == last) {
                // The String(byte[], int) constructor with high byte 0 maps each byte b to the
                // char (b & 0xff), one char per byte. intern() returns the canonical instance for
                // that text.
                return new String(out, 0).intern();
            }
            index++;
            pos++;
            // Each next byte is the previous value minus the table byte plus 1. For example, with
            // current at 72 and a table byte of 5, the next value is 72 - 5 + 1 = 68.
            current = current - encodedStrings[index] + 1;
        }
    }
}
