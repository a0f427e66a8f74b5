/*
 * Creates item providers by numeric type and keeps the last one in static fields. A repeat request
 * for the same type returns that same instance, and a request for another type discards it.
 */
package app.transfer;

public abstract class ProviderFactory {

  /**
   * A value of -1 together with a null instance means no provider is cached.
   */
  static private int providerType = -1;
  static private ItemProvider instance = null;

  static private ItemProvider createProvider(int type) {
    ItemProvider provider;

    // Only types 0, 1, 7, 8 and 17 produce a provider, and any other type gives null.
    switch (type) {
      case 0:
        provider = new ContactItemProvider();
        break;

      case 1:
        provider = new CalendarCommand();
        break;

      case 7:
        provider = new BookmarkCommand();
        break;

      case 8:
        provider = new MediaItemProvider();
        break;

      case 17:
        // The account provider receives its type so that it can stamp its items and cache entries
        // with it.
        provider = new AccountItemProvider(type);
        break;

    default:
      provider = null;
    }

    return provider;
  }

  public static ItemProvider getProvider(int type) {

    // see if we can reuse our previous provider
    if (providerType == type && instance != null) {
      return instance;
    }

    // can't reuse. tear down last instance and recreate it.
    instance = null;
    providerType = -1;

    ItemProvider provider = createProvider(type);

    if (provider != null) {
      instance = provider;
      providerType = type;
    }

    return provider;
  }
}
