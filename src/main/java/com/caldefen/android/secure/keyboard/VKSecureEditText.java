package com.caldefen.android.secure.keyboard;

public class VKSecureEditText extends android.widget.EditText {
}
