package oracle.ide.natives.registry;

import java.util.Iterator;

/**
 * Stand-in for a key of the Windows registry.
 */
public interface RegistryKey {
  RegistryKey openKey(String path, long access) throws RegistryException;

  Iterator iterateSubKeys() throws RegistryException;

  String getStringValue(String name) throws RegistryException;
}
