/**
 * Marker for loaders that spread their work over many calls. Their steps are static, so the
 * interface itself declares nothing.
 */
public interface Stepper
{
}
