package com.caldefen.android.vtap;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Device compatibility: the status stored by the last check, the device list from the token
 * server ({"blacklist":[models], "whitelist":[models]}) and the device info reports.
 * A model on the blacklist gives 40301, on the whitelist 40300, elsewhere (greylist) 40302.
 */
public class DeviceChecker
{
    public final Context context;
    public String deviceModel;
    public final List<String> blacklist = new ArrayList<>();
    public final List<String> whitelist = new ArrayList<>();

    public DeviceChecker(Context context)
    {
        this.context = context;
    }

    /**
     * The status of the last completed check, 0 when none is stored.
     */
    public int getStoredStatus()
    {
        String status = new SecureStorage(context).get("DEVICE_CHECK_STATUS");
        return status == null ? 0 : Integer.parseInt(status);
    }

    public int check()
    {
        return getStoredStatus();
    }

    public boolean parseDeviceList(String deviceList)
    {
        try
        {
            JSONObject json = new JSONObject(deviceList);
            readModels(json.optJSONArray("blacklist"), blacklist);
            readModels(json.optJSONArray("whitelist"), whitelist);
            return true;
        }
        catch (JSONException e)
        {
            DiagnosticLogger.getInstance(context).log("parseDeviceList : JSONException: " + e.getMessage(), true);
            return false;
        }
    }

    private static void readModels(JSONArray models, List<String> into) throws JSONException
    {
        if (models == null)
            return;
        for (int i = 0; i < models.length(); i++)
            into.add(models.getString(i));
    }

    /**
     * Reports this device to the token server with a list name or phone number and a status code.
     */
    public int sendDeviceInfo(String info, int code)
    {
        return new VTapServerRequestHandler(context).sendDeviceInfo(android.os.Build.MODEL, info, code);
    }

    public int checkWithDefault(String listType, int code)
    {
        return sendDeviceInfo(listType, code);
    }
}
