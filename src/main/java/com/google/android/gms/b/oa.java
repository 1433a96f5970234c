package com.google.android.gms.b;

import android.os.Binder;

/**
 * Typed setting read through a key (a) and a fallback value (b). Subclasses supply the read, and
 * the factories below forward both values to the reader.
 */
public abstract class oa<T> {
   private static final Object c = new Object();
   private static Reader reader = null;
   private static int e = 0;
   private static String f = "com.google.android.providers.gsf.permission.READ_GSERVICES";
   protected final String a;
   protected final T b;
   private T g;

   protected oa(String key, T defaultValue) {
      this.g = null;
      this.a = key;
      this.b = defaultValue;
   }

   public static oa<Integer> a(String key, Integer defaultValue) {
      return new oa<Integer>(key, defaultValue) {
         @Override
         protected Integer a(String name) {
            return reader.read(this.a, this.b);
         }
      };
   }

   public static oa<Long> a(String key, Long defaultValue) {
      return new oa<Long>(key, defaultValue) {
         @Override
         protected Long a(String name) {
            return reader.read(this.a, this.b);
         }
      };
   }

   public static oa<String> a(String key, String defaultValue) {
      return new oa<String>(key, defaultValue) {
         @Override
         protected String a(String name) {
            return reader.read(this.a, this.b);
         }
      };
   }

   protected abstract T a(String name);

   // Retries with the calling identity cleared when the caller is denied the read.
   public final T a() {
      // With no reader set up there is nothing to read, and the fallback is the value.
      if (reader == null) {
         return this.b;
      }
      try {
         return this.a(this.a);
      } catch (SecurityException exception) {
         // The second read runs under this process's identity instead of the caller's.
         long identity = Binder.clearCallingIdentity();

         T value;
         try {
            value = this.a(this.a);
         } finally {
            // This is restored in finally so the caller's identity comes back even when the retry
            // throws. A second SecurityException propagates to the caller.
            Binder.restoreCallingIdentity(identity);
         }

         return value;
      }
   }

   private interface Reader {
      Long read(String key, Long defaultValue);

      Integer read(String key, Integer defaultValue);

      String read(String key, String defaultValue);
   }
}
