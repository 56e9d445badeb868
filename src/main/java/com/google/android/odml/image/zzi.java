package com.google.android.odml.image;

import android.graphics.ImageFormat;
import android.media.Image;

/**
 * Represents an image object based on {@link android.media.Image}.
 */
final class zzi implements zzg {
  private final Image image;
  private final ImageProperties imageProperties;

  /**
   * Construct an {@link zzi} with a {@link android.media.Image}.
   *
   * <p>It does not check whether {@link android.media.Image} contains valid image content. Its
   * correctness is unchecked and the caller of {@link zzi} constructor needs to guarantee
   * it.
   *
   * @param mediaImage the image data object which is {@link android.media.Image}.
   */
  public zzi(Image mediaImage) {
    // The same Image is held, not copied, so zzc closes the caller's object.
    image = mediaImage;
    zzh builder = new zzb();
    // Source type of this container.
    builder.zzb(3);
    int format = 0;
    switch (mediaImage.getFormat()) {
      case ImageFormat.FLEX_RGBA_8888:
        format = 1;
        break;
      case ImageFormat.FLEX_RGB_888:
        format = 2;
        break;
      case ImageFormat.YUV_420_888:
        format = 7;
        break;
      case ImageFormat.JPEG:
        format = 9;
        break;
      default:
        // Unlisted formats map to 0, and the image is still wrapped rather than rejected.
        format = 0;
    }
    builder.zza(format);
    imageProperties = builder.zzc();
  }

  public Image zza() {
    return image;
  }

  @Override
  public ImageProperties zzb() {
    return imageProperties;
  }

  @Override
  public void zzc() {
    // This closes the wrapped Image, so the object returned by zza must not be used afterwards.
    image.close();
  }
}
