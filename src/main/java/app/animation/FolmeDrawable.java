/*
 * Defines an abstract Drawable that is also a Folme animation target.
 */
package app.animation;

import android.graphics.drawable.Drawable;

import miuix.animation.FolmeObject;

public abstract class FolmeDrawable extends Drawable implements FolmeObject {
}
