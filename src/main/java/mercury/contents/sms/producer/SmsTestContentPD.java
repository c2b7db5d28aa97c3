/*
 * Uses the test mapping generator class, overwriting the default class that the parent constructor
 * sets.
 */
package mercury.contents.sms.producer;

public class SmsTestContentPD extends SmsContentPD {
	
	public SmsTestContentPD() {
		INSTANCE_DEFAULT_MAPPING_GENERATOR_CLASS = TEST_DEFAULT_MAPPING_GENERATOR_CLASS;
	}

}
