package oracle.ide.natives;

import oracle.ide.natives.registry.Registry;
import oracle.ide.natives.registry.RegistryNotAvailableException;

/**
 * Stand-in for the IDE's native access to the Windows registry, which is not available here.
 */
public class NativeHandler {
  public void initialize() throws RegistryNotAvailableException {
    throw new RegistryNotAvailableException();
  }

  public static Registry getRegistry() throws RegistryNotAvailableException {
    throw new RegistryNotAvailableException();
  }
}
