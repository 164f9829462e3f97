package oracle.ide.natives.registry;

/**
 * Stand-in for the IDE's registry read failure.
 */
public class RegistryException extends Exception {
  public RegistryException(String message) {
    super(message);
  }
}
