/*
 * Immutable record holding one city's bank position, balance, level and interest rate.
 */
package com.fenravan.iv.economy;

import java.util.UUID;

import net.minecraft.core.BlockPos;

public record BankAccountEntry(
        UUID cityId,
        String cityName,
        BlockPos bankPos,
        long balance,
        int bankLevel,
        long interestRate
) {}
