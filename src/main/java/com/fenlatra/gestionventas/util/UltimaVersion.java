/*
 * Plain holder for three strings, actualizado, url and nombreApk, each read and written only
 * through its getter and setter, with no checks or defaults.
 */
package com.fenlatra.gestionventas.util;

public class UltimaVersion {

	private String actualizado;
	
	private String url;	
	
	private String nombreApk;

	public String getActualizado() {
		return actualizado;
	}

	public void setActualizado(String actualizado) {
		this.actualizado = actualizado;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getNombreApk() {
		return nombreApk;
	}

	public void setNombreApk(String nombreApk) {
		this.nombreApk = nombreApk;
	}


	
	
}
