package solnotra.zpe.core.interfaces;

import solnotra.zpe.core.ZPEModule;

/**
 * A built-in function that scripts call by its bare name, such as print. It is described in the
 * manual like a module method and also belongs to a category.
 */
public interface ZPEPredefinedFunction extends ZPEModule.ZPEModuleMethod {

    /**
     * @return the category the function is listed under
     */
    String category();
}
