/*
 * Supplies the Adjust SDK's production environment constant, which AdjustUtility passes into its
 * configuration.
 */
package com.norlanex.lfs.adjust;

public class AdjustCommon{
	/**
	 * Environment:production setup
	 */
	public static final String ENVIRONMENT_KEY = com.adjust.sdk.AdjustConfig.ENVIRONMENT_PRODUCTION;
}
