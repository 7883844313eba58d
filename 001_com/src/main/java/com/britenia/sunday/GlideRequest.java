/*
 * Typed Glide request builder. Each option, transformation, listener and load method calls the
 * RequestBuilder version and casts the result back to GlideRequest. A chain such as
 * load(url).centerCrop().placeholder(id) therefore keeps this type to the end. Instances come from
 * GlideRequests.as, or from the copy constructor, which getDownloadOnlyRequest uses to switch the
 * result type to File.
 */
package com.britenia.sunday;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.TransitionOptions;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;
import java.net.URL;

/**
 * A {@link com.bumptech.glide.request.RequestBuilder} whose chained methods return
 * {@link GlideRequest}.
 */
public class GlideRequest<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

  /**
   * Copies another builder's settings while giving the copy a new result class.
   */
  GlideRequest(Class<TranscodeType> transcodeClass, RequestBuilder<?> other) {
    super(transcodeClass, other);
  }

  /**
   * Creates an empty builder tied to a RequestManager, which starts and tracks the load.
   */
  GlideRequest(Glide glide, RequestManager requestManager,
      Class<TranscodeType> transcodeClass, Context context) {
    super(glide, requestManager, transcodeClass, context);
  }

  @Override
  protected GlideRequest<File> getDownloadOnlyRequest() {
    // Builds a File-typed copy of this request with Glide's download-only options applied, giving
    // the fetched source as a file rather than a decoded image.
    return new GlideRequest<>(File.class, this).apply(DOWNLOAD_ONLY_OPTIONS);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> sizeMultiplier(float sizeMultiplier) {
    // Glide accepts only values from 0 to 1 and throws otherwise; 0.5 loads at half the target's
    // width and height.
    return (GlideRequest<TranscodeType>) super.sizeMultiplier(sizeMultiplier);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> useUnlimitedSourceGeneratorsPool(boolean flag) {
    // Chooses the unbounded source thread pool for this load.
    return (GlideRequest<TranscodeType>) super.useUnlimitedSourceGeneratorsPool(flag);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> useAnimationPool(boolean flag) {
    // Runs this load on Glide's animation executor.
    return (GlideRequest<TranscodeType>) super.useAnimationPool(flag);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> onlyRetrieveFromCache(boolean flag) {
    // When true, the load fails instead of fetching from the source if the resource is not already
    // cached.
    return (GlideRequest<TranscodeType>) super.onlyRetrieveFromCache(flag);
  }

  /**
   * Sets the {@link DiskCacheStrategy} to use for this load.
   */
  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
    // For example, DiskCacheStrategy.NONE keeps this load out of the disk cache.
    return (GlideRequest<TranscodeType>) super.diskCacheStrategy(strategy);
  }

  /**
   * Sets the priority to use for this load.
   */
  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> priority(Priority priority) {
    // Priority orders this load only against other pending loads.
    return (GlideRequest<TranscodeType>) super.priority(priority);
  }

  /**
   * Sets a {@link Drawable} to display while a resource is loading.
   */
  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> placeholder(Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.placeholder(drawable);
  }

  /**
   * Sets a resource to display while a resource is loading.
   */
  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> placeholder(int resourceId) {
    // resourceId is an Android drawable resource id.
    return (GlideRequest<TranscodeType>) super.placeholder(resourceId);
  }

  /**
   * Sets a {@link Drawable} to display when a {@code null} model is provided.
   */
  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> fallback(Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.fallback(drawable);
  }

  /**
   * Sets a resource to display when a {@code null} model is given.
   */
  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> fallback(int resourceId) {
    return (GlideRequest<TranscodeType>) super.fallback(resourceId);
  }

  /**
   * Sets a {@link Drawable} to display if the model provided fails to load to resource.
   */
  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> error(Drawable drawable) {
    // The error drawable replaces the placeholder once the load has failed.
    return (GlideRequest<TranscodeType>) super.error(drawable);
  }

  /**
   * Sets a resource to display if the model provided fails to load to resource.
   */
  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> error(int resourceId) {
    return (GlideRequest<TranscodeType>) super.error(resourceId);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> theme(Resources.Theme theme) {
    // Theme used when resolving resource drawables such as placeholders.
    return (GlideRequest<TranscodeType>) super.theme(theme);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> skipMemoryCache(boolean skipMemoryCache) {
    // true keeps the result out of Glide's memory cache for this load.
    return (GlideRequest<TranscodeType>) super.skipMemoryCache(skipMemoryCache);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> override(int width, int height) {
    // Loads at exactly width by height pixels instead of the target view's size.
    return (GlideRequest<TranscodeType>) super.override(width, height);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> override(int size) {
    // Same as override(size, size); 200 asks for a 200 by 200 image.
    return (GlideRequest<TranscodeType>) super.override(size);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> signature(Key signature) {
    // Adds a Key to the cache key, so a changed signature forces a fresh load of the same model.
    return (GlideRequest<TranscodeType>) super.signature(signature);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public <Y> GlideRequest<TranscodeType> set(Option<Y> option, Y value) {
    // Sets one typed Option; the compiler checks that value matches the Option's type parameter.
    return (GlideRequest<TranscodeType>) super.set(option, value);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> decode(Class<?> clazz) {
    // Records the resource class to decode, which Glide uses when choosing decoders.
    return (GlideRequest<TranscodeType>) super.decode(clazz);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> encodeFormat(Bitmap.CompressFormat format) {
    // Compression format used when a transformed Bitmap is written to the disk cache.
    return (GlideRequest<TranscodeType>) super.encodeFormat(format);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> encodeQuality(int quality) {
    // Quality from 0 to 100 for that compression.
    return (GlideRequest<TranscodeType>) super.encodeQuality(quality);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> frame(long frameTimeMicros) {
    // Time in microseconds of the video frame to extract; 2000000 picks the frame at two seconds.
    return (GlideRequest<TranscodeType>) super.frame(frameTimeMicros);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> format(DecodeFormat format) {
    // Bitmap configuration to decode into, for example RGB_565 for lower memory use.
    return (GlideRequest<TranscodeType>) super.format(format);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> disallowHardwareConfig() {
    // Forces software bitmaps so the result's pixels can be read and drawn on.
    return (GlideRequest<TranscodeType>) super.disallowHardwareConfig();
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> downsample(DownsampleStrategy strategy) {
    // Strategy for choosing the decode size relative to the target.
    return (GlideRequest<TranscodeType>) super.downsample(strategy);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> timeout(int value) {
    // Timeout in milliseconds for network fetches of this load.
    return (GlideRequest<TranscodeType>) super.timeout(value);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> optionalCenterCrop() {
    // The optional transformations skip resource types they cannot handle, while the plain forms
    // make such loads fail.
    return (GlideRequest<TranscodeType>) super.optionalCenterCrop();
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> centerCrop() {
    // Scales to fill the target and crops the overflow.
    return (GlideRequest<TranscodeType>) super.centerCrop();
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> optionalFitCenter() {
    return (GlideRequest<TranscodeType>) super.optionalFitCenter();
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> fitCenter() {
    // Scales to fit inside the target and keeps the aspect ratio.
    return (GlideRequest<TranscodeType>) super.fitCenter();
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> optionalCenterInside() {
    return (GlideRequest<TranscodeType>) super.optionalCenterInside();
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> centerInside() {
    // Like fitCenter, but never enlarges an image that is already smaller than the target.
    return (GlideRequest<TranscodeType>) super.centerInside();
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> optionalCircleCrop() {
    return (GlideRequest<TranscodeType>) super.optionalCircleCrop();
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> circleCrop() {
    // Crops to a circle inside the target bounds.
    return (GlideRequest<TranscodeType>) super.circleCrop();
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> transform(Transformation<Bitmap> transformation) {
    // Replaces earlier bitmap transformations with this one.
    return (GlideRequest<TranscodeType>) super.transform(transformation);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> transform(Transformation<Bitmap>... transformations) {
    // Applies several transformations in the given order as one combined transformation.
    return (GlideRequest<TranscodeType>) super.transform(transformations);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  @Deprecated
  public GlideRequest<TranscodeType> transforms(Transformation<Bitmap>... transformations) {
    // Deprecated alias of the varargs transform above.
    return (GlideRequest<TranscodeType>) super.transforms(transformations);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> optionalTransform(Transformation<Bitmap> transformation) {
    // Applies to Bitmaps and to Drawables that wrap a Bitmap, and skips other types.
    return (GlideRequest<TranscodeType>) super.optionalTransform(transformation);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public <Y> GlideRequest<TranscodeType> optionalTransform(Class<Y> clazz,
      Transformation<Y> transformation) {
    // Ties the transformation to resource class Y and skips it for other types.
    return (GlideRequest<TranscodeType>) super.optionalTransform(clazz, transformation);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public <Y> GlideRequest<TranscodeType> transform(Class<Y> clazz,
      Transformation<Y> transformation) {
    // Ties the transformation to resource class Y and makes it required, so other types fail.
    return (GlideRequest<TranscodeType>) super.transform(clazz, transformation);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> dontTransform() {
    // Removes all transformations, including any set by earlier options.
    return (GlideRequest<TranscodeType>) super.dontTransform();
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> dontAnimate() {
    // Disables the transition animation when the resource is shown.
    return (GlideRequest<TranscodeType>) super.dontAnimate();
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> apply(BaseRequestOptions<?> options) {
    // Merges the given options into this builder; values set in options override values already
    // set here.
    return (GlideRequest<TranscodeType>) super.apply(options);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> transition(
      TransitionOptions<?, ? super TranscodeType> transitionOptions) {
    // Controls how the loaded resource is animated into the target.
    return (GlideRequest<TranscodeType>) super.transition(transitionOptions);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> listener(
      RequestListener<TranscodeType> requestListener) {
    // Replaces any listeners added before with this one; null clears them.
    return (GlideRequest<TranscodeType>) super.listener(requestListener);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> addListener(
      RequestListener<TranscodeType> requestListener) {
    // Appends a listener and keeps the ones added earlier.
    return (GlideRequest<TranscodeType>) super.addListener(requestListener);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> error(RequestBuilder<TranscodeType> errorBuilder) {
    // errorBuilder starts as a second request only if this one fails.
    return (GlideRequest<TranscodeType>) super.error(errorBuilder);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> thumbnail(
      RequestBuilder<TranscodeType> thumbnailBuilder) {
    // Loads thumbnailBuilder in parallel and shows it until the full request finishes.
    return (GlideRequest<TranscodeType>) super.thumbnail(thumbnailBuilder);
  }

  @SafeVarargs
  @SuppressWarnings({"unchecked", "deprecation", "varargs"})
  @Override
  public final GlideRequest<TranscodeType> thumbnail(
      RequestBuilder<TranscodeType>... thumbnails) {
    // Marked final because @SafeVarargs is only allowed on methods that cannot be overridden.
    return (GlideRequest<TranscodeType>) super.thumbnail(thumbnails);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> thumbnail(float sizeMultiplier) {
    // Loads a smaller copy of the same model at this fraction of the size, for example 0.25 for a
    // quarter of the width and height.
    return (GlideRequest<TranscodeType>) super.thumbnail(sizeMultiplier);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> load(Object model) {
    // The model may be any type Glide has a loader for; the overloads below fix common types.
    return (GlideRequest<TranscodeType>) super.load(model);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> load(Bitmap bitmap) {
    // In-memory models have no source to fetch again, so Glide skips disk caching for them.
    return (GlideRequest<TranscodeType>) super.load(bitmap);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> load(Drawable drawable) {
    return (GlideRequest<TranscodeType>) super.load(drawable);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> load(String string) {
    // A string is read as a URL, a file path or a content URI.
    return (GlideRequest<TranscodeType>) super.load(string);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> load(Uri uri) {
    return (GlideRequest<TranscodeType>) super.load(uri);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> load(File file) {
    return (GlideRequest<TranscodeType>) super.load(file);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> load(Integer resourceId) {
    // Glide adds a signature based on the app's version, so changed resources are loaded again.
    return (GlideRequest<TranscodeType>) super.load(resourceId);
  }

  @Deprecated
  @Override
  public GlideRequest<TranscodeType> load(URL url) {
    // Deprecated overload for java.net.URL models.
    return (GlideRequest<TranscodeType>) super.load(url);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> load(byte[] model) {
    // The bytes are decoded directly from memory.
    return (GlideRequest<TranscodeType>) super.load(model);
  }

  @SuppressWarnings({"unchecked", "deprecation"})
  @Override
  public GlideRequest<TranscodeType> clone() {
    // Returns a copy, so later option changes on it do not affect this builder.
    return (GlideRequest<TranscodeType>) super.clone();
  }
}
