/**
 * Draws an image, taken from a bound slot's bytes or from its ready image, centred on the context
 * position. apply notices when the slot's byte array has been replaced. refreshImage rebuilds the
 * image whenever none exists or it is marked dirty: it decodes, fits the image to the display box
 * through computeFit, applies the node's own scale and the runner's scale, then rotates or
 * rescales. Every frame it maps the position through the runner and draws. Setters only mark the
 * image dirty; the rebuild happens on the next apply. detach drops the image and releases the slot
 * reference.
 */
public final class SpriteObject extends Node {
   private MidletPlatform platform;
   public TypedValue target;
   public Object image;
   /**
    * Fixed-point scale factors, with 4096 meaning 1.0, applied after any fit scale.
    */
   public int scaleX;
   public int scaleY;
   public int rotation;
   /**
    * Set by the setters, and by apply when new bytes appear; cleared after a rebuild.
    */
   private boolean imageDirty;
   /**
    * Byte array the current image was built from, compared by reference, not by content.
    */
   private byte[] lastData;
   /**
    * Box used for fitting. computeFit compares it with fixed-point image sizes, so it is held in
    * the same 4096-per-pixel units.
    */
   public int displayWidth;
   public int displayHeight;
   private int fitScaleX;
   private int fitScaleY;
   /**
    * 0 turns fitting off; 1 to 5 pick a rule in computeFit.
    */
   private int fitMode;

   private SpriteObject(LinkRegistry registry) {
      super(registry);
      this.target = null;
      this.image = null;
      this.scaleX = 4096;
      this.scaleY = 4096;
      this.rotation = 0;
      this.imageDirty = false;
      this.lastData = null;
      this.fitMode = 0;
      this.platform = registry.platform;
   }

   public final void apply(int time, boolean force, Context ctx, Node parent) {
      if (this.enabled) {
         // A different array object counts as new content, even when the slot itself is unchanged.
         if (this.target != null && this.target.bound != null && this.lastData != ((Slot)this.target.bound).bytes) {
            this.imageDirty = true;
         }

         this.refreshImage(ctx);
         this.dirty = false;
      }

   }

   private void refreshImage(Context ctx) {
      // Rebuilds only when there is no image yet or it is marked dirty, and only when the target
      // is bound to a slot.
      if ((this.image == null || this.imageDirty) && this.target != null && this.target.bound != null) {
         byte[] data = ((Slot)this.target.bound).bytes;
         this.lastData = data;
         int offset = 0;
         int length = data != null ? data.length : 0;
         // When any of the low four bits of the platform value is set, the image is cut from the
         // slot's offset and length; otherwise the whole array is used.
         if ((15 & this.platform.getZeroValue()) != 0) {
            offset = ((Slot)this.target.bound).offset;
            length = ((Slot)this.target.bound).length;
         }

         if (data != null) {
            Object previous = this.image;
            this.image = null;
            // When any of the next four bits is set, the slot's own image is used and nothing is
            // decoded.
            if ((240 & this.platform.getZeroValue()) != 0) {
               this.image = ((Slot)this.target.bound).image;
            } else {
               try {
                  // Success fires event 29 for the target; a null result or an exception keeps the
                  // previous image and fires event 30.
                  this.image = this.platform.createImage(data, offset, length);
                  if (this.image != null) {
                     PipeEventManager.getInstance().fireEvent((byte)29, this.target);
                  } else {
                     this.image = previous;
                     PipeEventManager.getInstance().fireEvent((byte)30, this.target);
                  }
               } catch (Exception e) {
                  this.image = previous;
                  PipeEventManager.getInstance().fireEvent((byte)30, this.target);
               }
            }

            // Scaling runs in order: fit scale, then the node's own scale, then the runner scale.
            // Example: a 40-pixel width with fitScaleX 2048 becomes round(40 * 0.5) = 20.
            int scaledWidth = this.platform.getImageWidth(this.image);
            int scaledHeight = this.platform.getImageHeight(this.image);
            if (this.fitMode != 0 && this.computeFit()) {
               if (this.fitScaleX != 4096) {
                  scaledWidth = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(scaledWidth), this.fitScaleX));
               }

               if (this.fitScaleY != 4096) {
                  scaledHeight = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(scaledHeight), this.fitScaleY));
               }
            }

            if (this.scaleX != 4096) {
               scaledWidth = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(scaledWidth), this.scaleX));
            }

            if (this.scaleY != 4096) {
               scaledHeight = FixedMath.round(FixedMath.multiply(FixedMath.toFixed(scaledHeight), this.scaleY));
            }

            // Runner scaling applies only to scalable slots from pipe version 173 on, and only
            // when the runner scale differs from 1.0.
            if (this.manager.pipe.version >= 173 && ((Slot)this.target.bound).scalable && this.manager.runner.scale != 4096) {
               scaledWidth = this.manager.runner.mapCoordX(FixedMath.toFixed(scaledWidth));
               scaledHeight = this.manager.runner.mapCoordX(FixedMath.toFixed(scaledHeight));
            }

            // a rotated image is produced at the target size, otherwise it is only rescaled
            if (this.rotation != 0) {
               this.image = this.platform.rotateImage(this.image, scaledWidth, scaledHeight, this.rotation);
            } else if (scaledWidth != this.platform.getImageWidth(this.image) || scaledHeight != this.platform.getImageHeight(this.image)) {
               this.image = this.platform.scaleImage(this.image, scaledWidth, scaledHeight);
            }

            this.imageDirty = false;
         }
      }

      int drawX = 0;
      int drawY = 0;
      int imageWidth = 0;
      int imageHeight = 0;
      if (this.image != null) {
         Point position = ctx.getPosition();
         drawX = position.x;
         drawY = position.y;
         imageWidth = this.platform.getImageWidth(this.image);
         imageHeight = this.platform.getImageHeight(this.image);
         // From pipe version 174, an odd width moves the draw point left and an odd height moves
         // it down, each by half a pixel (2048 is half of 4096), before mapping.
         if (this.manager.pipe.version >= 174) {
            // shift by half a pixel when the size is odd
            if (0 != (imageWidth & 1)) {
               drawX -= 2048;
            }

            if (0 != (imageHeight & 1)) {
               drawY += 2048;
            }
         }

         drawX = this.manager.runner.mapCoordY(drawX);
         drawY = this.manager.runner.mapCoordOffset(drawY);
      }

      if (this.image != null) {
         // Subtracting half the size centres the image on the mapped point; a 41-pixel width
         // starts 41 >> 1 = 20 pixels left of it.
         this.manager.platform.drawImage(this.image, drawX - (imageWidth >> 1), drawY - (imageHeight >> 1));
      }

   }

   /**
    * Clearing the image forces a rebuild from the new target on the next apply.
    */
   public final void setTarget(TypedValue target) {
      super.dirty = true;
      this.target = target;
      this.image = null;
      this.imageDirty = true;
   }

   /**
    * This setter and the next two mark the image dirty only when a value changes, so repeated
    * calls with the same value cause no rebuild.
    */
   public final void setScale(Point scale) {
      if (this.scaleX != scale.x || this.scaleY != scale.y) {
         this.scaleX = scale.x;
         this.scaleY = scale.y;
         this.imageDirty = true;
      }

   }

   public final void setRotation(int rotation) {
      if (this.rotation != rotation) {
         this.rotation = rotation;
         this.imageDirty = true;
      }

   }

   public final void setDisplaySize(Point size) {
      if (this.displayWidth != size.x || this.displayHeight != size.y) {
         this.displayWidth = size.x;
         this.displayHeight = size.y;
         this.imageDirty = true;
      }

   }

   /**
    * Unlike the other setters, this always marks the image dirty, even for the same mode.
    */
   public final void setFitMode(int fitMode) {
      this.fitMode = fitMode;
      this.imageDirty = true;
   }

   public static SpriteObject read(ContentPipe pipe) throws Exception {
      SpriteObject sprite = new SpriteObject(pipe.registry);
      pipe.decodeLink(sprite);
      sprite.setTarget(pipe.readRefAt(13, 0));
      return sprite;
   }

   public final void detach() {
      super.detach();
      this.image = null;
      ContentPipe.releaseRef(this.target);
   }

   /**
    * Works out fitScaleX and fitScaleY and returns whether a fit applies. Without a positive
    * display box, an image and a non-zero image size, both scales stay 1.0 and it returns false.
    */
   private boolean computeFit() {
      int fitX = 4096;
      int fitY = 4096;
      boolean fitted = false;
      this.fitScaleX = 1;
      this.fitScaleY = 1;
      if (this.displayWidth > 0 && this.displayHeight > 0 && this.image != null) {
         int imageWidth = FixedMath.toFixed(this.platform.getImageWidth(this.image));
         int imageHeight = FixedMath.toFixed(this.platform.getImageHeight(this.image));
         if (imageWidth != 0 && imageHeight != 0) {
            switch(this.fitMode) {
            case 1:
               // Mode 1 only shrinks: an image that already fits leaves both scales at 1.0 and
               // returns false; a larger one falls through to mode 2.
               if (imageWidth <= this.displayWidth && imageHeight <= this.displayHeight) {
                  break;
               }
               // too large: shrink uniformly like mode 2
            case 2:
               // Mode 2 uses the smaller ratio on both axes so that the whole image fits. Example:
               // a 20 by 30 pixel box and a 40 by 40 image give ratios 2048 and 3072, so both
               // scales become 2048 (0.5).
               int ratioX = FixedMath.divide(this.displayWidth, imageWidth);
               int ratioY = FixedMath.divide(this.displayHeight, imageHeight);
               if (ratioY > ratioX) {
                  fitX = ratioX;
                  fitY = ratioX;
               } else {
                  fitX = ratioY;
                  fitY = ratioY;
               }

               fitted = true;
               break;
            // Mode 3 stretches each axis to the box independently.
            case 3:
               fitX = FixedMath.divide(this.displayWidth, imageWidth);
               fitY = FixedMath.divide(this.displayHeight, imageHeight);
               fitted = true;
               break;
            case 4:
               // Mode 4 fills the width and shrinks the height only when the image is too tall;
               // mode 5 does the same with the axes swapped.
               fitX = FixedMath.divide(this.displayWidth, imageWidth);
               if (imageHeight > this.displayHeight) {
                  fitY = FixedMath.divide(this.displayHeight, imageHeight);
               }

               fitted = true;
               break;
            case 5:
               fitY = FixedMath.divide(this.displayHeight, imageHeight);
               if (imageWidth > this.displayWidth) {
                  fitX = FixedMath.divide(this.displayWidth, imageWidth);
               }

               fitted = true;
               break;
            default:
               break;
            }
         }
      }

      this.fitScaleX = fitX;
      this.fitScaleY = fitY;
      return fitted;
   }
}
