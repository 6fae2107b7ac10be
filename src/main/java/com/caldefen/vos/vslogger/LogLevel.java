package com.caldefen.vos.vslogger;

public enum LogLevel {
  LOG_LEVEL_ERROR, LOG_LEVEL_INFO
}
