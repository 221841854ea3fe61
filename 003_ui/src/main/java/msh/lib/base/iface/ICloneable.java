package msh.lib.base.iface;

/**
 * An object that can be copied
 *
 */
public interface ICloneable extends Cloneable {
}
