package com.meltalia.api.query;

/**
 * Specifies the service, provider class, content type, timeout and datasets of a query.
 */
public interface QuerySpecifier {
  public void provider(Class<? extends QueryProvider> provider);

  public void service(String name);

  public void type(QueryProviderContentType type);

  /**
   * @param timeout process timeout in milliseconds.
   */
  public void timeout(int timeout);

  /**
   * Declares a dataset the query uses, by its name and type.
   */
  public void dataset(String name, String type);
}
