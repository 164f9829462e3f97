package oracle.ide.natives.registry;

/**
 * Stand-in for the Windows registry of the IDE's native access.
 */
public interface Registry {
  RegistryKey getLocalMachineKey() throws RegistryException;
}
