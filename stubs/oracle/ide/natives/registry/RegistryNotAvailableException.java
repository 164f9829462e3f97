package oracle.ide.natives.registry;

/**
 * Stand-in for the IDE's report that this machine has no Windows registry.
 */
public class RegistryNotAvailableException extends RegistryException {
  public RegistryNotAvailableException() {
    super("The Windows registry is not available");
  }
}
