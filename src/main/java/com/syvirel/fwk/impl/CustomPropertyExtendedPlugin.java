/*
 * Declares the extended plugin for ICustomProperty and fills it with a single entry when it is
 * constructed.
 */
package com.syvirel.fwk.impl;

import com.syvirel.fwk.ICustomProperty;
import com.syvirel.fwk.QuartetExtendedPlugin;
import com.syvirel.fwk.types.impl.ExtendedPlugin;

@QuartetExtendedPlugin(intf = ICustomProperty.class,
        description = "")
public class CustomPropertyExtendedPlugin extends ExtendedPlugin<ICustomProperty>  {

  /**
   * Registers the default custom property implementation.
   */
  public CustomPropertyExtendedPlugin() {
    super();
    // The key matches what CustomProperty.getType returns, so that type name maps back to this
    // class.
    this.add(CustomProperty.PLUGIN_KEY, "Default custom property", CustomProperty.class);
  }

}
