/*
 * Request manager that hands out GlideRequest builders. The inherited as*, load and download
 * methods build their requests through as, which creates a GlideRequest, so the casts on their
 * results hold. Load methods default to Drawable results and download methods to File.
 * setRequestOptions converts any default options into GlideOptions before storing them.
 */
package com.britenia.sunday;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.resource.gif.GifDrawable;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;
import java.net.URL;

/**
 * A {@link RequestManager} whose methods are overridden to return {@link GlideRequest}.
 */
public class GlideRequests extends RequestManager {


    /**
     * Binds the manager to a lifecycle so its requests pause, resume and clear with it.
     */
    public GlideRequests(
            Glide glide,
            Lifecycle lifecycle,
            RequestManagerTreeNode treeNode,
            Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> GlideRequest<ResourceType> as(Class<ResourceType> resourceClass) {
        // Single factory for builders; returning GlideRequest here is what lets every typed method
        // below cast its result.
        return new GlideRequest<>(glide, this, resourceClass, context);
    }

    /**
     * @see #setDefaultRequestOptions(RequestOptions)
     */
    @Override
    public synchronized GlideRequests applyDefaultRequestOptions(
            RequestOptions requestOptions) {
        // Merges options into the defaults for requests started later; synchronized together with
        // the setter so both act on one state.
        return (GlideRequests) super.applyDefaultRequestOptions(requestOptions);
    }

    /**
     * @see #applyDefaultRequestOptions(RequestOptions)
     */
    @Override
    public synchronized GlideRequests setDefaultRequestOptions(
            RequestOptions requestOptions) {
        // Replaces the defaults rather than merging them.
        return (GlideRequests) super.setDefaultRequestOptions(requestOptions);
    }

    @Override
    public GlideRequests addDefaultRequestListener(RequestListener<Object> requestListener) {
        // Listener added to every request this manager starts.
        return (GlideRequests) super.addDefaultRequestListener(requestListener);
    }

    @Override
    public GlideRequest<Bitmap> asBitmap() {
        // An animated GIF yields a still Bitmap under this request.
        return (GlideRequest<Bitmap>) super.asBitmap();
    }

    @Override
    public GlideRequest<GifDrawable> asGif() {
        // Sources that are not GIFs fail under this request.
        return (GlideRequest<GifDrawable>) super.asGif();
    }

    @Override
    public GlideRequest<Drawable> asDrawable() {
        // Drawable is the result type of the load overloads below.
        return (GlideRequest<Drawable>) super.asDrawable();
    }

    @Override
    public GlideRequest<Drawable> load(Bitmap bitmap) {
        return (GlideRequest<Drawable>) super.load(bitmap);
    }

    @Override
    @SuppressWarnings("deprecation")
    public GlideRequest<Drawable> load(Drawable drawable) {
        return (GlideRequest<Drawable>) super.load(drawable);
    }

    @Override
    public GlideRequest<Drawable> load(String string) {
        // Each load here is shorthand for asDrawable().load(model).
        return (GlideRequest<Drawable>) super.load(string);
    }

    @Override
    public GlideRequest<Drawable> load(Uri uri) {
        return (GlideRequest<Drawable>) super.load(uri);
    }

    @Override
    public GlideRequest<Drawable> load(File file) {
        return (GlideRequest<Drawable>) super.load(file);
    }

    @Override
    @SuppressWarnings("deprecation")
    public GlideRequest<Drawable> load(Integer resourceId) {
        return (GlideRequest<Drawable>) super.load(resourceId);
    }

    @Override
    @Deprecated
    public GlideRequest<Drawable> load(URL url) {
        return (GlideRequest<Drawable>) super.load(url);
    }

    @Override
    public GlideRequest<Drawable> load(byte[] model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @Override
    public GlideRequest<Drawable> load(Object model) {
        return (GlideRequest<Drawable>) super.load(model);
    }

    @Override
    public GlideRequest<File> downloadOnly() {
        // Returns a File request with download-only options; the model must still be given with
        // load.
        return (GlideRequest<File>) super.downloadOnly();
    }

    @Override
    public GlideRequest<File> download(Object model) {
        // Shorthand for downloadOnly().load(model).
        return (GlideRequest<File>) super.download(model);
    }

    @Override
    public GlideRequest<File> asFile() {
        // File request without the download-only options.
        return (GlideRequest<File>) super.asFile();
    }

    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Keeps the stored options as GlideOptions: a GlideOptions instance is stored as is, and
        // anything else is copied into a new GlideOptions through apply.
        if (toSet instanceof GlideOptions) {
            super.setRequestOptions(toSet);
        } else {
            super.setRequestOptions(new GlideOptions().apply(toSet));
        }
    }
}
