package com.valvizo.util;

interface IRemoteService {
	void SetUserLastOpt();
}
