/*
 * Animates the colour of another node by walking a list of timed colour segments and blending
 * neighbouring colours in 12-bit fixed point. read builds a ramp from a content pipe, filling
 * parallel colour and span vectors. apply runs each frame: it works out a time, either from the
 * clock or, when a sampler is set, from the sampler's value, then resolves the target through
 * LinkRegistry and writes the colour that interpolate returns. interpolate keeps the last segment
 * progress as shared state so that a failed division can reuse it. detach releases the target
 * reference and the sampler.
 */
import java.util.Vector;

public final class ColorRamp extends Node {
   /**
    * Parallel to spans: entry i is the colour reached at the end of span i, as a packed red,
    * green, blue int.
    */
   private Vector colors;
   private Vector spans;
   private TypedValue target;
   private Node currentTarget;
   /**
    * Sum of all spans, kept in step by addSegment; a looping ramp wraps elapsed time by it.
    */
   private int totalSpan;
   private boolean looping;
   /**
    * Set once time runs past the end of a non-looping ramp. After that, apply returns before
    * touching the target, so the last colour written stays.
    */
   private boolean clamped;
   public ResourceSampler sampler;
   /**
    * Progress through the current segment from the previous interpolate call, reused when a
    * division throws.
    */
   private int lastProgress;

   private ColorRamp(LinkRegistry registry) {
      super(registry);
      this.colors = null;
      this.spans = null;
      this.target = null;
      this.currentTarget = null;
      this.totalSpan = 0;
      this.looping = false;
      this.clamped = false;
      this.sampler = null;
      this.lastProgress = 0;
      this.colors = new Vector();
      this.spans = new Vector();
      this.timed = true;
   }

   public final void setStartTime(int time) {
      this.dirty = true;
      this.startTime = time;
   }

   private void setLooping(boolean looping) {
      this.dirty = true;
      this.looping = looping;
   }

   /**
    * Each span also extends totalSpan, so segments must be added only through here to keep the sum
    * right.
    */
   private void addSegment(int span, int color) {
      this.dirty = true;
      this.spans.addElement(new Integer(span));
      this.totalSpan += span;
      this.colors.addElement(new Integer(color));
   }

   private int colorAt(int position) {
      return ((Integer)this.colors.elementAt(position)).intValue();
   }

   private int spanAt(int position) {
      return ((Integer)this.spans.elementAt(position)).intValue();
   }

   private int segmentCount() {
      return this.colors.size();
   }

   private int firstColor() {
      return this.colorAt(0);
   }

   private int lastColor() {
      return this.colorAt(this.segmentCount() - 1);
   }

   public final void apply(int time, boolean force, Context ctx, Node parent) {
      if (this.enabled) {
         boolean sampled = false;
         long sampleValue = -1L;
         long sampleRange = -1L;
         // A start time of -17 is replaced by the first time seen, so the ramp starts when it is
         // first applied.
         if (this.startTime == -17) {
            this.startTime = time;
         }

         if (this.sampler != null) {
            sampled = true;
            this.sampler.sample(time);
            sampleValue = this.sampler.value;
            sampleRange = this.sampler.maximum;
            // A negative sample or a non-positive maximum skips the whole frame and leaves the
            // target colour as it was.
            if (sampleValue < 0L || sampleRange <= 0L) {
               return;
            }
         }

         // A start time of -1 holds a clock-driven ramp still; only a sampled ramp goes on with
         // it.
         if (time >= this.startTime && (this.startTime != -1 || sampled)) {
            if (time > this.startTime + this.totalSpan && !this.looping && this.clamped) {
               return;
            }

            this.currentTarget = LinkRegistry.getNode(this.target);
            if (this.currentTarget != null && this.currentTarget.hasColor) {
               if (sampled) {
                  // map the sampler's value onto the ramp's total span
                  if (this.sampler.isActive()) {
                     int range = (int)sampleRange;
                     if (range > 0) {
                        // Example: sample 30 of maximum 120 with a total span of 400 gives time
                        // 100. The product is formed in long before the division.
                        time = (int)(sampleValue * this.totalSpan / range);
                     } else {
                        time = 0;
                     }
                  } else {
                     // An inactive sampler's value is used directly as the time.
                     time = (int)sampleValue;
                  }

                  // Zeroing the start makes interpolate treat the computed time as elapsed time.
                  this.startTime = 0;
               }

               this.currentTarget.setColor(this.interpolate(time));
            }

            if (sampled) {
               // Reset after each sampled frame, so the sampler rather than the clock drives the
               // next frame.
               this.startTime = -1;
            } else {
               this.clamped = time > this.startTime + this.totalSpan && !this.looping;
            }
         }
      }
   }

   /**
    * Finds the first span whose cumulative end lies beyond the elapsed time and blends from the
    * colour before it to its own colour. With spans 100, 200 and colours A, B: elapsed 50 falls in
    * span 0, giving segment -1 and colour A. Elapsed 200 falls in span 1 with progress
    * (200-100)/200 = 2048 (0.5), giving a half blend of A and B. Elapsed 300 or more leaves
    * segment at count and returns B.
    */
   private int interpolate(int time) {
      int count = this.segmentCount();
      int segment = count;
      int elapsed = time - this.startTime;
      if (this.looping && this.totalSpan != 0) {
         elapsed %= this.totalSpan;
      }

      // Time before the start, including a negative remainder from the modulo, is treated as zero.
      if (elapsed < 0) {
         elapsed = 0;
      }

      int progress = 0;
      int spanEnd = 0;

      for(int i = 0; i < count; ++i) {
         spanEnd += this.spanAt(i);
         if (elapsed < spanEnd) {
            segment = i - 1;

            try {
               // Both operands are plain ints, so divide returns their ratio in fixed point.
               progress = FixedMath.divide(elapsed - spanEnd + this.spanAt(i), this.spanAt(i));
            } catch (Exception e) {
               progress = this.lastProgress;
            }

            this.lastProgress = progress;
            break;
         }
      }

      if (segment == -1) {
         return this.firstColor();
      } else if (segment == count) {
         return this.lastColor();
      } else {
         // blend the two neighbouring colours channel by channel in fixed point
         int nextColor = this.colorAt(segment + 1);
         int prevColor = this.colorAt(segment);
         int red = FixedMath.toFixed(nextColor >> 16 & 255);
         int green = FixedMath.toFixed(nextColor >> 8 & 255);
         int blue = FixedMath.toFixed(nextColor & 255);
         // inverse is 1.0 minus progress, the weight of the earlier colour.
         int inverse = FixedMath.subtract(FixedMath.toFixed(1), progress);
         red = FixedMath.multiply(red, progress);
         green = FixedMath.multiply(green, progress);
         blue = FixedMath.multiply(blue, progress);
         int mixedRed = FixedMath.add(red, FixedMath.multiply(FixedMath.toFixed(prevColor >> 16 & 255), inverse));
         int mixedGreen = FixedMath.add(green, FixedMath.multiply(FixedMath.toFixed(prevColor >> 8 & 255), inverse));
         int mixedBlue = FixedMath.add(blue, FixedMath.multiply(FixedMath.toFixed(prevColor & 255), inverse));
         red = FixedMath.round(mixedRed);
         green = FixedMath.round(mixedGreen);
         blue = FixedMath.round(mixedBlue);
         // Each channel is clamped to 0..255 before the three are packed back into one int.
         if (red > 255) {
            red = 255;
         }

         if (red < 0) {
            red = 0;
         }

         if (green > 255) {
            green = 255;
         }

         if (green < 0) {
            green = 0;
         }

         if (blue > 255) {
            blue = 255;
         }

         if (blue < 0) {
            blue = 0;
         }

         return (red << 16) + (green << 8) + blue;
      }
   }

   public static ColorRamp read(ContentPipe pipe) throws Exception {
      ColorRamp ramp = new ColorRamp(pipe.registry);
      // The inherited link data comes first and the fields follow in stream order, so the reads
      // below must stay in this order.
      pipe.decodeLink(ramp);
      ramp.target = pipe.readRef();
      // A set bit means an explicit start time follows.
      if (pipe.readBit()) {
         ramp.setStartTime(pipe.readInt32());
      }

      ramp.setLooping(pipe.readBit());
      int count = pipe.readBits(pipe.state.countBits);

      for(int i = 0; i < count; ++i) {
         int span = pipe.readInt32();
         int colorIndex;
         // Index 0 adds no segment, so its span is read and dropped; index k takes entry k-1 of
         // the shared colour table.
         if ((colorIndex = pipe.readBits(pipe.state.colorBits)) > 0) {
            ramp.addSegment(span, ((Integer)pipe.state.tables.colors.elementAt(colorIndex - 1)).intValue());
         }
      }

      return ramp;
   }

   public final void detach() {
      super.detach();
      // Releases the reference taken by readRef in read.
      ContentPipe.releaseRef(this.target);
      if (this.sampler != null) {
         this.sampler.release();
      }

   }
}
