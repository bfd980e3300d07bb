/*
 * Pairs a display name with a language code such as "en"; LoginActivity uses these to fill its
 * spinner and choose a locale.
 */
package com.ellerel.ui;

public class Language {

	private String languageName;
	private String languageCode;
	
	public Language(String langName, String langCode)
	{
		languageName = langName;
		languageCode = langCode;
	}
	
	public String getLanguageName()
	{
		return languageName;
	}
	
	public String getLanguageCode()
	{
		return languageCode;
	}
}
