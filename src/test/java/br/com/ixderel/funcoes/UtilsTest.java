/*
 * Checks md5 of an accented string against a fixed lowercase hex digest.
 */
package br.com.ixderel.funcoes;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class UtilsTest {

	@Test
	public void md5DeTextoAcentuadoUsaTodosOsBytes() {
		assertEquals("ce762a2c8073e0b6ad5d9bc99283af67", new Utils().md5("ação"));
	}
}
