package com.caldefen.android.secure.keyboard;

public enum CapsLockState {
}
