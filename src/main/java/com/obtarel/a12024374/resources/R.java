package com.obtarel.a12024374.resources;

public final class R {
   private R() {
   }

   public static final class color {
      public static final int colorAccent = 2130903040;

      private color() {
      }
   }

   public static final class drawable {
      public static final int icon = 2131034134;
      public static final int my_app_icon = 2131034135;

      private drawable() {
      }
   }

   public static final class string {
      public static final int default_notification_channel_id = 2131361813;
      public static final int gpgs_app_id = 2131361823;

      private string() {
      }
   }

   public static final class xml {
      public static final int provider_paths = 2131558400;

      private xml() {
      }
   }
}
