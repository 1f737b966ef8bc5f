package games.my.mrgs;

/**
 * Marks a module class of the SDK.
 */
public interface BaseModule {
}
