package com.caldefen.android.vtap;

import java.util.Arrays;
import java.util.List;

/**
 * TA results that mean the trusted time could not be had (VTAP_VOS_TIME_FAILURE_ERROR_CODES).
 */
public class ErrorCodes
{
    public static final List<Integer> timeFailureCodes = Arrays.asList(-1101, -1102, -1103, -1104, -1105, -1106, -1107, -1108);
}
