package solnotra.zpe.core.interfaces;

import java.io.Serializable;

/**
 * The root of every YASS value. {@code toString()} gives the value's text as scripts see it.
 */
public interface ZPEType extends Serializable {
}
