package msh.app.lib.settings;

/**
 * Hands out the current settings; an implementation may re-read them from their store.
 */
public interface IPostfixMilterSettingsProvider {
  IPostfixMilterSettings get();
}
