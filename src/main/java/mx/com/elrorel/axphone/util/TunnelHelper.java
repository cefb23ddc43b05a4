package mx.com.elrorel.axphone.util;

import mx.com.elrorel.axphone.data.types.ElrorelTunnelData;

public class TunnelHelper {
	/**
	 * @brief Obtiene los datos del túnel desde el PIN y el nombre de usuario.
	 * @param pin El PIN para decodificar.
	 * @param username Nombre de usuario al que se decodificara el PIN.
	 * @return El valor de la función de decodificación. NULL cuando falla.
	 */
	public static synchronized ElrorelTunnelData decode(String pin, String username) {
		ElrorelTunnelData tunnel = null;
		
		// Any other length, or a null or empty username, yields null. Non-hex characters make
		// parseLong throw NumberFormatException, which is not caught here.
		if(pin != null && pin.length() == 20 && username != null && !username.isEmpty()) {
			/***************************************************************
			 * Procesar la primera parte
			 ***************************************************************/
			long temp;
			
			/* Obtiene los primeros 5 bytes del PIN. */
			String temp_str = pin.substring(0,10);
			// Ten hex digits are 40 bits, so each half fits in a long.
			temp = Long.parseLong(temp_str,16);
			
			/* Aplica la transformación de bits. */
			temp = Bit.swizzle(temp, DecodeTable.TABLE);
			
			/* Separa los 5 bytes. */
			int cc1 = (int) ((temp >> 32) & 0xFF);
			int addr5 = (int) ((temp >> 24) & 0xFF);
			int addr4 = (int) ((temp >> 16) & 0xFF);
			int addr3 = (int) ((temp >> 8) & 0xFF);
			int addr2 = (int) ((temp >> 0) & 0xFF);
			
			/***************************************************************
			 * Procesar la segunda parte
			 ***************************************************************/
			/* Obtiene los últimos 5 bytes del PIN. */
			
			temp_str = pin.substring(10,20);
			temp = Long.parseLong(temp_str,16);
	
			/* Aplica la transformación de bits. */
			temp = Bit.swizzle(temp, DecodeTable.TABLE);
			
			/* Separa los 5 bytes. */
			int addr10 = (int) ((temp >> 32) & 0xFF);
			int addr9 = (int) ((temp >> 24) & 0xFF);
			int addr8 = (int) ((temp >> 16) & 0xFF);
			int addr7 = (int) ((temp >> 8) & 0xFF);
			int addr6 = (int) ((temp >> 0) & 0xFF);
			
			/* Realiza una sencilla verificación de XOR con CC1 de todos los bytes. */
			int cc2 = addr2 ^ addr3 ^ addr4 ^ addr5 ^ addr6 ^
					  addr7 ^ addr8 ^ addr9 ^ addr10;
			
			// cc1 must equal both the XOR of the nine address bytes and the username hash;
			// otherwise the result is null.
			if(cc2 == cc1) {
				/* Segunda comprobación: el hash SDBM del nombre de usuario. */
				int cc3 = sdbmHash(username);
				
				/* El hash debe coincidir con CC1. */
		    	if(cc3 == cc1) {
		    		// The address bytes are interleaved across both halves. Changing this order
		    		// changes the decoded addresses for every PIN.
		    		String local_ip = String.format("%d.%d.%d.%d", addr7, addr3, addr9, addr5);
		    		
		    		String server_ip = String.format("%d.%d.%d.%d", addr2, addr8, addr4, addr10);
		    		
					tunnel = new ElrorelTunnelData(local_ip, server_ip);
		    	}
			}				
		}
		
		return tunnel;
	}
	
	/**
	 * @brief Calcula el hash SDBM de una cadena, reducido al byte bajo.
	 */
	private static int sdbmHash(String str) {
		long hash = 0;
		char[] ch = str.toCharArray();
		
	    for(int i = 0; i < str.length(); i++) {
	        // (h << 6) + (h << 16) - h is h * 65599. Overflow only disturbs high bits, and only
	        // the low byte is kept. For example, "ab" gives 97 * 65599 + 98 = 6363201, whose low
	        // byte is 65.
	        hash = ch[i] + (hash << 6) + (hash << 16) - hash;
	    }

		// The cast binds before the mask; the low byte is the same either way.
		return (int) hash & 0xFF;
	}
}
