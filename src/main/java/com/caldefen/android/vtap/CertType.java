package com.caldefen.android.vtap;

/**
 * The PKI certificates a token holds: ASP authenticates, SMP carries secure messages.
 */
public enum CertType
{
    CERT_TYPE_ASP, CERT_TYPE_SMP
}
