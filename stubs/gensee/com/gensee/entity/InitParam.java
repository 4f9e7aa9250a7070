// Stand-in for the Gensee SDK's com.gensee.entity.InitParam: the settings a player joins a room with.
package com.gensee.entity;

import com.gensee.common.ServiceType;

public class InitParam {
	private String domain, number, loginAccount, loginPwd, nickName, joinPwd;
	private ServiceType serviceType;

	public void setDomain(String domain) { this.domain = domain; }
	public void setNumber(String number) { this.number = number; }
	public void setLoginAccount(String loginAccount) { this.loginAccount = loginAccount; }
	public void setLoginPwd(String loginPwd) { this.loginPwd = loginPwd; }
	public void setNickName(String nickName) { this.nickName = nickName; }
	public void setJoinPwd(String joinPwd) { this.joinPwd = joinPwd; }
	public void setServiceType(ServiceType serviceType) { this.serviceType = serviceType; }
	public String getNickName() { return nickName; }
}
