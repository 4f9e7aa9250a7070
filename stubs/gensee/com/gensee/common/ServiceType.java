// Stand-in for the Gensee SDK's com.gensee.common.ServiceType: the two kinds of live room.
package com.gensee.common;

public enum ServiceType {
	ST_CASTLINE, ST_TRAINING
}
