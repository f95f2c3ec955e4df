// Stand-in for miuix.animation.FolmeObject (MIUI animation library "Folme", not served): marks an
// object that Folme can animate.
package miuix.animation;

public interface FolmeObject {
}
