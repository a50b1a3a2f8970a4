// Stand-in for the Umeng update UpdateResponse: a newer version's details (never offered by the stand-in).
package com.umeng.update;

/**
 * No fields here, unlike the Umeng class, which carries version details.
 */
public class UpdateResponse {
}
