package com.caldefen.android.secure.keyboard;

public interface SpecialKeyListener {
}
