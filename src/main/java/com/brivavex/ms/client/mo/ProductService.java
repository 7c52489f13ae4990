package com.brivavex.ms.client.mo;

import com.brivavex.ms.message.MOMessage;

/**
 * Handles the MO messages of a product.
 */
public interface ProductService
{

	void service(String product, MOMessage message) throws Exception;
}
