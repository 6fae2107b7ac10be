/*
 * Sets up the guard library from a `Context`: it loads native code through `NativeLoader` and
 * routes any failure to a `VGExceptionHandler`. `Builder` gathers the options, and only its
 * overlay setter writes shared state, storing the activity in `GuardState`. The deprecated
 * `getVGuard` loads two libraries synchronously, rethrows on failure and returns the `VGuardImpl`
 * singleton. The two-argument variant instead loads one library with a chain of callbacks built
 * from this factory, and it only reports errors. Messages, library names and the constructor's tag
 * all come from `decodeString` over the static `stringBytes` table.
 */
package com.caldefen.android.vguard;

import android.app.Activity;
import android.content.Context;

import support.linker.NativeLoader;

import app.nativelib.ExtractionLogger;
import app.nativelib.LoadCallback;
import app.nativelib.LogSink;

import com.caldefen.android.GuardState;
import com.caldefen.android.CrashHandler;
import com.caldefen.android.FactoryInitCallback;
import com.caldefen.android.DelegatingCallback;
import com.caldefen.android.ClientInitCallback;
import com.caldefen.android.VGuardImpl;
import com.caldefen.android.VosHolder;

import java.lang.ref.WeakReference;

public class VGuardFactory {

  /**
   * This is a static, mutable flag shared by all factories.
   */
  public static boolean debug = false;
  public CrashHandler core;

  /**
   * Every setter returns the builder for chaining except `setFirstActivityClassName`, which
   * returns void.
   */
  public static class Builder {
    private boolean debugable = false;
    private String firstActivityClassName;
    private MemoryConfiguration memoryConfiguration = MemoryConfiguration.DEFAULT;
    private boolean allowsArbitraryNetworking = false;
    private VGExceptionHandler vgExceptionHandler;
    /**
     * These defaults (1 retry, a wait of 50, a network retry of -1) apply unless the matching
     * setter is called. This class only stores and returns them.
     */
    private int retriesTime = 1;
    private long retriesWaitTime = 50;
    private int networkRetry = -1;
    private boolean overlayDetectionEnabled = false;

    public Builder() {
      // no-op
    }

    public Builder setAllowsArbitraryNetworking(boolean allows) {
      allowsArbitraryNetworking = allows;
      return this;
    }

    public Builder setDebugable(boolean debugable) {
      this.debugable = debugable;
      return this;
    }

    public Builder setMemoryConfiguration(MemoryConfiguration configuration) {
      memoryConfiguration = configuration;
      return this;
    }

    public Builder setVGExceptionHandler(VGExceptionHandler vgExceptionHandler) {
      this.vgExceptionHandler = vgExceptionHandler;
      return this;
    }

    public Builder setSetupRetries(int retries) {
      retriesTime = retries;
      return this;
    }

    public Builder setRetriesWaitTime(long retryWaitTime) {
      retriesWaitTime = retryWaitTime;
      return this;
    }

   public Builder setNetworkRetry(int networkRetry) {
      this.networkRetry = networkRetry;
      return this;
    }

    public Builder setOverlayDetectionEnabled(boolean overlayDetectionEnabled, Activity activity) {
      this.overlayDetectionEnabled = overlayDetectionEnabled;
      // The activity goes into a global weak reference, so it can still be garbage collected. The
      // reference is replaced on every call, even when detection is being turned off.
      GuardState.overlayActivity = new WeakReference<>(activity);
      return this;
    }

    /**
     * These static accessors read the same fields as the instance getters and let callers outside
     * the builder reach them through a `Builder` argument.
     */
    public static boolean isDebugable(Builder builder) {
      return builder.debugable;
    }

    public static String firstActivityClassName(Builder builder) {
      return builder.firstActivityClassName;
    }

    public static VGExceptionHandler vgExceptionHandler(Builder builder) { return builder.vgExceptionHandler; }

    public boolean isAllowsArbitraryNetworking() {
      return allowsArbitraryNetworking;
    }

    public int getNetworkRetry() {
      return networkRetry;
    }

    public VGExceptionHandler getVgExceptionHandler() {
      return vgExceptionHandler;
    }

    public int getRetriesTime() {
      return retriesTime;
    }

    public long getRetriesWaitTime() {
      return retriesWaitTime;
    }

    public MemoryConfiguration getMemoryConfiguration() {
      return memoryConfiguration;
    }

    public boolean isOverlayDetectionEnabled() {
      return overlayDetectionEnabled;
    }

    public String getFirstActivityClassName() {
      return firstActivityClassName;
    }

    /**
     * This is not chainable, so it cannot be used inside a fluent setter chain.
     */
    public void setFirstActivityClassName(String className) {
      firstActivityClassName = className;
    }
  }

  public class RelinkLogger implements LogSink {
    private static final byte[] encodedBytes = {3, -120, 0, -53, -23, 38, -28, 9, -22, -38, 19, -6, 9, -13, -5, -1};

    @Override
    public void log(String log) {
    }
  }

  /**
   * Each factory owns one logger, and both `getVGuard` variants pass it to
   * `NativeLoader.withLogger`.
   */
  private final VGuardFactory.RelinkLogger relinkLogger = new VGuardFactory.RelinkLogger();

  /**
   * This is static and mutable, and it drives `decodeString`'s start index (162 - seed). The
   * constructor passes seed + 4 = 158, so it reads from index 4. The exception message uses 154 &
   * 1015 = 146, which reads from index 16.
   */
  private static int seed = 154;
  private static final byte[] stringBytes = {
          104, 18, -31, -10, -14, 47, -19, 18, -13, -29, 28, 3, 18, -4, 4, 8, -1, 1, 5, -2,
          29, -1, -7, 16, -11, 2, 6, -6, -70, 88, -17, 10, 7, -83, 88, -4, -2, 0, -6, -70,
          88, -14, 2, 4, -6, -68, 83, -12, 8, -2, 6, -2, -1, 6, -6, -70, 86, -1, -9, 6,
          -6, -70, 51, 20, 8, -2, 6, -2, -5, 14, -81, 9, 70, 3, 5, 2, -83, 81, 3, -2,
          -12, 0, 2, 11, 14, -88, 66, 14, -77, 54, 26, 6, -17, 20, -10, 11, -12, 4, -3, 0,
          -23, 30, 6, -2, -37, 46, 1, -2, 4, -81, 80, 4, -81, 46, 29, 11, 1, -9, 6, -6,
          -26, 30, -6, 17, -16, 18, 8, -51, 52, -20, 3, 12, 5, -10, 7, 0, -68, 6, -13, 53,
          31, -16, 3, 3, -42, -25, -6, 5, -27, 28, -16, 16, 1, -10, 14, -44, 52, 6, -2, -1,
          9, 9, 45, 0, 7, -14, 20, -3, -83, 74, 11, -82, 79, 8, -8, 1
  };

  private final String tag;

  public VGuardFactory() {
    // The tag's length is `stringBytes[15]` + 5, and its first byte is 36 + 50.
    tag = decodeString(seed + 4, 36, stringBytes[15]);
  }
  public static RelinkLogger getLogger(VGuardFactory factory) {
    return factory.relinkLogger;
  }

  public static VGuard getInstance() {
    // This returns the singleton without loading anything. It relies on an earlier `getVGuard`
    // call having prepared the library.
    return VGuardImpl.getInstance();
  }

  /**
   * @param context Android context
   * @return VGuard library wrapper
   * @throws Exception VGException when the context is null or setup fails
   */
  @Deprecated
  public VGuard getVGuard(Context context) throws Exception {

    // A null context fails before any native loading starts.
    if (context == null) {
      throw new VGException(decodeString(stringBytes[37], stringBytes[123], stringBytes[31]));
    }



    try {
      // Both libraries load synchronously, in this order. The first name is decoded with the same
      // arguments the two-argument variant uses.
      NativeLoader.withLogger(relinkLogger).loadLibrary(context, decodeString(stringBytes[23], -stringBytes[45], stringBytes[32]), null, null);
      NativeLoader.withLogger(relinkLogger).loadLibrary(context, decodeString(stringBytes[18], 49, stringBytes[17]), null, null);
    } catch (Exception e) {
      // Passing true makes `reportFailure` report and then throw `VGException`, so the singleton
      // below is never reached after a load failure.
      reportFailure(context, null, e, true);
    }

    return VGuardImpl.getInstance(context);
  }


  public void getVGuard(Context context, Builder builder) throws Exception {

    if (context == null) {
      throw new VGException(decodeString(stringBytes[37], stringBytes[123], stringBytes[31]));
    }

    // Each callback wraps the next one: `ClientInitCallback` holds `DelegatingCallback`, which
    // holds this `FactoryInitCallback`. Only the outermost callback is handed to the loader.
    FactoryInitCallback initCallback = new FactoryInitCallback(this, context, builder, context, builder);

    try {
      DelegatingCallback delegatingCallback = new DelegatingCallback(this, context, builder, initCallback);
      ClientInitCallback clientInitCallback = new ClientInitCallback(this, context, builder, context, delegatingCallback);

      ExtractionLogger extractionLogger = NativeLoader.withLogger(relinkLogger);
      // Set before loadLibrary is called so that call already sees it.
      extractionLogger.force = true;
      // Only one library is requested here, and the result arrives through `clientInitCallback`
      // rather than a return value.
      extractionLogger.loadLibrary(context, decodeString(stringBytes[23], -stringBytes[45], stringBytes[32]), null, clientInitCallback);
      return;
    } catch (Exception e) {
      // Errors are reported but not rethrown, so this method returns normally even when loading
      // fails.
      reportException(context, builder, e);
    }
  }

  public static void handleFailure(VGuardFactory factory, Context context,
                                   VGuardFactory.Builder builder, Throwable throwable,
                                   boolean exceptionState) throws Exception {
    // `false` is passed whatever `exceptionState` holds, so this path only reports the failure and
    // never throws the wrapped `VGException`.
    factory.reportFailure(context, builder, throwable, false);
  }

  public static boolean checkTroubleshootingId(VGuardFactory factory, Context context, Builder builder) {
    return factory.checkTroubleshootingId(context, builder);
  }

  private boolean checkTroubleshootingId(final Context context, final Builder builder) {
    try {
      // The returned id is discarded. The check succeeds exactly when constructing `VosHolder` and
      // reading the id throw no exception.
      new VosHolder(context).vos.getTroubleshootingId();
      return true;
    } catch (Exception e) {
      reportException(context, builder, e);
    }
    return false;
  }


  /**
   * It always reports first. Only a true `exceptionState` then throws, with a message built from
   * the same `decodeString` arguments `reportException` uses.
   */
  private void reportFailure(Context context, Builder builder, Throwable throwable, boolean exceptionState) throws Exception {
    reportException(context, builder, throwable);

    if (exceptionState) {
      throw new VGException(decodeString(seed & 1015, stringBytes[37], stringBytes[37]));
    }
  }



  private static void reportException(Context context, Builder builder, Throwable throwable) {
    // A context that itself implements `VGExceptionHandler` takes priority, and the builder's
    // handler is consulted only otherwise. If neither exists, the throwable is dropped.
    if (context instanceof VGExceptionHandler) {
      ((VGExceptionHandler) context).handleException(new VGException(decodeString(seed & 1015, stringBytes[37], stringBytes[37]), throwable));
    } else {
      if (builder != null && Builder.vgExceptionHandler(builder) != null) {
        // The original throwable is kept as the cause of the new `VGException`.
        Builder.vgExceptionHandler(builder).handleException(new VGException(decodeString(seed &1015, stringBytes[37], stringBytes[37]), throwable));
      }
    }
  }

  // Decodes a string from stringBytes
  private static String decodeString(int seed, int subtrahend, int length) {
    // The first output byte is the subtrahend argument plus 50. For the constructor's call that is
    // 36 + 50 = 86.
    int currentResult = subtrahend + 50;
    int index = 162 - seed;
    byte[] bytesToDecode = VGuardFactory.stringBytes;

    // The output is always five bytes longer than the length argument.
    byte[] decodedBytes = new byte[length + 5];
    int lastIndex = decodedBytes.length - 1;

    int resultIndex = -1;

    while (true) {
      resultIndex++;
      decodedBytes[resultIndex] = (byte) currentResult;

      if (resultIndex == lastIndex) {
        break;
      }
      // Unlike the receiver's decoder, this one adds the table entry and then subtracts 1, so a
      // value of 100 with an entry of 5 becomes 104. The cast above keeps only the low 8 bits.
      currentResult = currentResult + bytesToDecode[index] - 1;
      index++;
    }
    // With a hibyte of 0, each byte maps directly to a char from 0 to 255.
    return new String(decodedBytes, 0).intern();
  }

  public abstract class Callback implements LoadCallback {
    /**
     * This captures the enclosing factory, so failures go through the factory that created the
     * callback.
     */
    private VGuardFactory owner = VGuardFactory.this;

    private final Context context;
    private final Builder builder;

    /**
     * The marker is ignored. It only makes this public constructor's signature differ from the
     * private one it delegates to.
     */
    public Callback(Context context, Builder builder, byte marker) {
      this(context, builder);
    }

    private Callback(Context context, Builder builder) {
      this.context = context;
      this.builder = builder;
    }



    @Override public void failure(Throwable exception) {
      try {
        // A failed load is reported through the builder's handler or the context. Any exception
        // raised while reporting is printed rather than propagated to the loader.
        VGuardFactory.handleFailure(owner, context, builder, exception, false);
      } catch (Exception e) {
        e.printStackTrace();
      }
    }

    /**
     * A successful load takes no action at this level.
     */
    @Override public void success() {
    }
  }

}
