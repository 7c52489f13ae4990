package com.brivavex.ms.client.mo;

/**
 * Hands received MO messages to the ProductService registered for their product.
 */
public interface MOAgent
{

	void register(String productId, Class productServiceClass);

	void unregister(String productId);
}
