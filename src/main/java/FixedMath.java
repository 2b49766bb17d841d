// Values are fixed point with 12 fractional bits (4096 == 1.0).
public final class FixedMath {
   // sine for 0..90 degrees in one-degree steps
   private static final int[] sinTable;
   /**
    * atan binary-searches indices 0 to 127 of this table, so that range must ascend.
    */
   private static final int[] tanTable;

   static {
      sinTable = new int[]{0, 71, 142, 214, 285, 357, 428, 499, 570, 641, 711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333, 1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985, 2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577, 2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091, 3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510, 3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823, 3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020, 4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095, 4096};
      tanTable = new int[]{0, 50, 101, 151, 201, 252, 302, 353, 403, 454, 505, 556, 608, 659, 711, 763, 815, 867, 920, 973, 1026, 1080, 1134, 1188, 1243, 1298, 1353, 1409, 1466, 1523, 1580, 1638, 1697, 1756, 1816, 1876, 1937, 1999, 2062, 2125, 2189, 2254, 2320, 2387, 2455, 2524, 2594, 2665, 2737, 2810, 2885, 2961, 3038, 3116, 3197, 3278, 3362, 3447, 3533, 3622, 3712, 3805, 3900, 3997, 4096, 4198, 4302, 4409, 4519, 4632, 4748, 4868, 4991, 5118, 5249, 5383, 5523, 5667, 5816, 5970, 6130, 6296, 6468, 6647, 6834, 7028, 7230, 7442, 7663, 7895, 8137, 8392, 8660, 8943, 9240, 9555, 9889, 10242, 10619, 11019, 11448, 11906, 12399, 12929, 13503, 14124, 14801, 15541, 16352, 17247, 18240, 19348, 20592, 22000, 23606, 25457, 27613, 30158, 33210, 36935, 41587, 47564, 55528, 66671, 83376, 111207, 166853, 333755, -134217728, -333755, -166853, -111207, -83376, -66671, -55528, -47564, -41587, -36935, -33209, -30158, -27613, -25457, -23606, -22000, -20592, -19348, -18240, -17247, -16352, -15540, -14801, -14124, -13503, -12929, -12399, -11906, -11448, -11019, -10618, -10242, -9889, -9555, -9240, -8943, -8660, -8392, -8137, -7895, -7663, -7442, -7230, -7028, -6834, -6647, -6468, -6296, -6130, -5970, -5816, -5667, -5523, -5383, -5249, -5118, -4991, -4868, -4748, -4632, -4519, -4409, -4302, -4198, -4096, -3997, -3900, -3805, -3712, -3622, -3533, -3446, -3361, -3278, -3197, -3116, -3038, -2961, -2885, -2810, -2737, -2665, -2594, -2524, -2455, -2387, -2320, -2254, -2189, -2125, -2062, -1999, -1937, -1876, -1816, -1756, -1697, -1638, -1580, -1522, -1466, -1409, -1353, -1298, -1242, -1188, -1133, -1080, -1026, -973, -920, -867, -815, -763, -711, -659, -608, -556, -505, -454, -403, -353, -302, -252, -201, -151, -101, -50};
   }

   /**
    * Linearly interpolates between whole-degree entries in tenths of a degree. The step is divided
    * by 10 before multiplying, so its remainder is lost: degrees 30 and tenths 5 give 2048 + (61 /
    * 10) * 5 = 2078. With zero tenths, or at 90 degrees, the entry is returned as it is; the
    * degrees < 90 guard keeps degrees + 1 inside the table.
    */
   private static int tableInterpolate(int degrees, int tenths) {
      int result;
      if (tenths > 0 && tenths < 10 && degrees < 90) {
         result = sinTable[degrees] + ((sinTable[degrees + 1] - sinTable[degrees]) / 10) * tenths;
      } else {
         result = sinTable[degrees];
      }

      return result;
   }

   /**
    * Moves an integer into fixed point, so 3 becomes 12288; magnitudes beyond about 524287
    * overflow.
    */
   public static int toFixed(int value) {
      return value << 12;
   }

   public static int unsignedShift(int value, int bits) {
      return value >>> bits;
   }

   /**
    * Returns dividend / divisor scaled by 4096, so two fixed values or two plain ints both give a
    * fixed-point ratio: divide(6144, 2048) = (6144 << 12) / 2048 = 12288, that is 3.0.
    */
   public static int divide(int dividend, int divisor) {
      int num = dividend;
      int den = divisor;
      boolean negative = false;
      // A divisor of exactly 1.0 returns the dividend, and any other whole divisor divides by its
      // integer part, e.g. divide(2048, 8192) = 2048 / 2 = 1024. A zero divisor also takes that
      // path and throws ArithmeticException.
      if (divisor == 4096) {
         return dividend;
      } else if ((divisor & 4095) == 0) {
         return dividend / (divisor >> 12);
      } else {
         // The general path works on magnitudes and restores the sign at the end.
         if (dividend < 0) {
            num = -dividend;
            negative = true;
         }

         if (divisor < 0) {
            den = -divisor;
            if (negative) {
               negative = false;
            } else {
               negative = true;
            }
         }

         // drop precision for large dividends to avoid overflowing the shift
         int shift = 0;
         // Each threshold keeps num << (12 - shift) inside an int: 413695 << 12 = 1694494720, and
         // 4100095 << 9 = 2099248640.
         if (num > 413695) {
            shift = 3;
         }

         if (num > 4100095) {
            shift = 4;
         }

         if (num > 8257535) {
            shift = 6;
         }

         if (num > 32833535) {
            shift = 8;
         }

         if (num > 132120575) {
            shift = 10;
         }

         // 2 << (shift - 1) equals 1 << shift; it is added to both operands before the divisor is
         // shifted right.
         if (shift > 0) {
            int rounding = 2 << shift - 1;
            num += rounding;
            den += rounding;
         }

         int result = (num << 12 - shift) / (den >> shift);
         if (negative) {
            result = -result;
         }

         return result;
      }
   }

   /**
    * Multiplies two fixed values. If either has no fractional bits, the result is exact:
    * multiplying by 8192 (2.0) just doubles the other operand. Otherwise the magnitudes are split
    * into integer and fraction parts and the partial products are summed.
    */
   public static int multiply(int left, int right) {
      int a = left;
      int b = right;
      boolean negative = false;
      if ((left & 4095) == 0) {
         return (left >> 12) * right;
      } else if ((right & 4095) == 0) {
         return left * (right >> 12);
      } else {
         if (left < 0 && right > 0 || left > 0 && right < 0) {
            negative = true;
         }

         if (left < 0) {
            a = -left;
         }

         if (right < 0) {
            b = -right;
         }

         int shift = 0;
         // Large operands lose low bits in the cross terms so that those products stay inside an
         // int.
         if (a > 413695 || b > 413695) {
            shift = 2;
         }

         if (a > 4100095 || b > 4100095) {
            shift = 4;
         }

         if (a > 41025535 || b > 41025535) {
            shift = 6;
         }

         if (shift > 0) {
            int rounding = 2 << shift - 1;
            a += rounding;
            b += rounding;
         }

         // integer*integer + fraction*fraction + both cross terms
         int result = ((a >> 12) * (b >> 12) << 12) + ((a & 4095) * (b & 4095) >> 12) + (((a & -4096) >> shift) * ((b & 4095) >> shift) >> 12 - (shift << 1)) + (((a & 4095) >> shift) * ((b & -4096) >> shift) >> 12 - (shift << 1));
         // A sum that wrapped negative is reported as an ArithmeticException.
         if (result < 0) {
            throw new ArithmeticException("Overflow");
         } else {
            if (negative) {
               result = -result;
            }

            return result;
         }
      }
   }

   /**
    * Plain int addition, which wraps on overflow.
    */
   public static int add(int left, int right) {
      return left + right;
   }

   public static int subtract(int left, int right) {
      return left - right;
   }

   /**
    * Adds one half and shifts, so halves round upward: 6144 (1.5) gives 2, and -6144 (-1.5) gives
    * -1.
    */
   public static int round(int value) {
      return value + 2048 >> 12;
   }

   /**
    * The arithmetic shift floors, so -2048 (-0.5) gives -1.
    */
   public static int toInt(int value) {
      return value >> 12;
   }

   public static int negate(int value) {
      return -value;
   }

   // 25736 is 2*pi and 714 is ten degrees in fixed point
   public static int sin(int angle) {
      // Radians in fixed point; the loop and the modulo bring the angle into the range 0..25736.
      int normalized = angle;
      while(normalized < 0) {
         normalized += 25736;
      }

      if (normalized > 25736) {
         normalized %= 25736;
      }

      // Splits the angle into whole degrees and tenths: 3217 gives 32170 / 714 = 45 degrees and
      // 321700 / 714 - 450 = 0 tenths, so table entry 45 is used.
      int degrees = normalized * 10 / 714;
      int tenths = 0;
      // Exact multiples of a quarter turn (6434 is 25736 / 4) force zero tenths.
      if (normalized == 0 || normalized == 6434 || normalized == 12868 || normalized == 19302 || normalized == 25736) {
         tenths = 0;
      } else {
         tenths = normalized * 100 / 714 - degrees * 10;
      }

      int result;
      // The first quadrant reads the table directly; the others mirror it, negate it, or both.
      if (degrees <= 90) {
         result = tableInterpolate(degrees, tenths);
      } else if (degrees < 180) {
         tenths = 1800 - degrees * 10 - tenths; // mirrored about 180 degrees, in tenths: the table is read forward
         result = tableInterpolate(tenths / 10, tenths % 10);
      } else if (degrees <= 270) {
         // 180 to 270 degrees reuses the first quadrant with the sign flipped.
         result = -tableInterpolate(degrees - 180, tenths);
      } else {
         tenths = abs(3600 - degrees * 10 - tenths); // mirrored about 360 degrees
         result = -tableInterpolate(tenths / 10, tenths % 10);
      }

      return result;
   }

   // sine shifted by a quarter turn
   public static int cos(int angle) {
      // 6435 moves the lookup a quarter turn ahead. cos(0) becomes 90 degrees and 1 tenth, and
      // tableInterpolate returns entry 90 because its guard excludes 90 degrees.
      int normalized = angle + 6435;

      while(normalized < 0) {
         normalized += 25736;
      }

      if (normalized > 25736) {
         normalized %= 25736;
      }

      int degrees = normalized * 10 / 714;
      int tenths = 0;
      if (normalized == 0 || normalized == 6434 || normalized == 12868 || normalized == 19302 || normalized == 25736) {
         tenths = 0;
      } else {
         tenths = normalized * 100 / 714 - degrees * 10;
      }

      int result;
      if (degrees <= 90) {
         result = tableInterpolate(degrees, tenths);
      } else if (degrees < 180) {
         tenths = 1800 - degrees * 10 - tenths; // mirrored about 180 degrees, in tenths: the table is read forward
         result = tableInterpolate(tenths / 10, tenths % 10);
      } else if (degrees <= 270) {
         result = -tableInterpolate(degrees - 180, tenths);
      } else {
         tenths = abs(3600 - degrees * 10 - tenths); // mirrored about 360 degrees
         result = -tableInterpolate(tenths / 10, tenths % 10);
      }

      return result;
   }

   /**
    * Formats as sign, whole part and four truncated decimals: 6144 gives "1.5000" and -2048 gives
    * "-0.5000".
    */
   public static String toDecimalString(int value) {
      int magnitude = value;
      boolean negative = false;
      if (value < 0) {
         negative = true;
         magnitude = -value;
      }

      int whole = magnitude >> 12;

      // The fraction is scaled to ten-thousandths and padded to four digits, so a raw 1 shows as
      // "0.0002".
      String fraction = Integer.toString((magnitude & 4095) * 10000 >> 12);
      while(fraction.length() < 4) {
         fraction = "0" + fraction;
      }

      return (negative ? "-" : "") + Integer.toString(whole) + "." + fraction;
   }

   public static boolean lessOrEqual(int left, int right) {
      return left <= right;
   }

   /**
    * Positive bits shift right arithmetically; zero or negative bits shift left by their
    * magnitude.
    */
   public static int shift(int value, int bits) {
      int result;
      if (bits > 0) {
         result = value >> bits;
      } else {
         result = value << -bits;
      }

      return result;
   }

   /**
    * Negative input returns -1.0 as a marker, and 0 and 1.0 return themselves.
    */
   public static int sqrt(int value) {
      if (value < 0) {
         return toFixed(-1);
      } else if (value == 0) {
         return toFixed(0);
      } else if (value == toFixed(1)) {
         return toFixed(1);
      } else {
         // Newton iteration, at most 20 steps
         int estimate = toFixed(1);
         int steps = 0;

         int previous;
         do {
            previous = estimate;
            estimate = (previous + divide(value, previous)) >> 1;
            ++steps;
         } while(abs(previous - estimate) > 1 && steps < 20);

         return estimate;
      }
   }

   public static int abs(int value) {
      int result = value;
      if (value < 0) {
         result = -value;
      }

      return result;
   }

   /**
    * Binary-searches the table for the input's magnitude and stops on an exact match or when the
    * range empties. mid is then the last index probed, not necessarily the nearest one.
    */
   public static int atan(int value) {
      int magnitude = abs(value);
      int low = 0;
      int high = 127;

      int diff;
      int mid;
      do {
         mid = low + high >> 1;
         diff = magnitude - tanTable[mid];
         if (diff > 0) {
            low = mid + 1;
         } else if (diff < 0) {
            high = mid - 1;
         }
      } while(low <= high && diff != 0);

      // table index -> degrees -> radians
      int angle = divide(multiply(divide(toFixed(mid * 89), toFixed(127)), 3217), 184320);
      // The input's sign is reapplied; an input of zero yields 0.
      if (value > 0) {
         return angle;
      } else {
         return -angle;
      }
   }

}
