package vkey.android.vos;

/**
 * The error code a V-OS call reports through its out parameter (0 is success).
 */
public class VosError
{
    private int errorCode;

    public int getErrorCode()
    {
        return errorCode;
    }

    public void setErrorCode(int errorCode)
    {
        this.errorCode = errorCode;
    }
}
