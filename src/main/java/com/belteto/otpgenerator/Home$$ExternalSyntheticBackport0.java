package com.belteto.otpgenerator;

public final class Home$$ExternalSyntheticBackport0 {
}
