/*
 * Registers every custom network payload of the mod with NeoForge and ties each one to the code
 * that handles it on arrival. register takes the RegisterPayloadHandlersEvent, gets one
 * PayloadRegistrar for the mod namespace, and binds each payload's TYPE and stream codec to a
 * handler. playToServer is used for payloads the client sends and playToClient for payloads the
 * server sends. Handlers are static methods on the payload classes, static or bound methods on
 * handler classes, or the private on* methods below. The client-bound on* methods forward only
 * when FMLEnvironment.dist is CLIENT, and the server-bound ones build a new handler object for
 * every packet. A static flag checked under the class lock makes register do its work once; any
 * later call logs a warning and returns.
 */
package com.fenravan.iv.net;

import com.fenravan.iv.crypto.network.ConfigureStockMinerC2SHandler;
import com.fenravan.iv.net.c2s.ActivatePlayerBuildC2S;
import com.fenravan.iv.net.c2s.ArtistPaintAssignC2S;
import com.fenravan.iv.net.c2s.BulldozerControlC2S;
import com.fenravan.iv.net.c2s.CancelPlayerBuildC2S;
import com.fenravan.iv.net.c2s.CatapultFireC2S;
import com.fenravan.iv.net.c2s.ChunkLeaseC2S;
import com.fenravan.iv.net.c2s.ChunkPurchaseC2S;
import com.fenravan.iv.net.c2s.CitizenChatC2S;
import com.fenravan.iv.net.c2s.CitizenFollowToggleC2S;
import com.fenravan.iv.net.c2s.CityExpansionPurchaseC2S;
import com.fenravan.iv.net.c2s.CreateCurrencyCheckC2S;
import com.fenravan.iv.net.c2s.DetonateC4C2S;
import com.fenravan.iv.net.c2s.DrillVehicleControlC2S;
import com.fenravan.iv.net.c2s.EnderPearlCannonInputC2S;
import com.fenravan.iv.net.c2s.ExtendRentalC2S;
import com.fenravan.iv.net.c2s.GhastLauncherInputC2S;
import com.fenravan.iv.net.c2s.GhastTargetSetC2S;
import com.fenravan.iv.net.c2s.ImageGenC2S;
import com.fenravan.iv.net.c2s.IntroSkipC2S;
import com.fenravan.iv.net.c2s.MapOpenStatusC2S;
import com.fenravan.iv.net.c2s.OpenFridgeMenuC2S;
import com.fenravan.iv.net.c2s.OpenVehicleInventoryC2S;
import com.fenravan.iv.net.c2s.PlaceArchitectureC2S;
import com.fenravan.iv.net.c2s.PlaceVoxBuildC2S;
import com.fenravan.iv.net.c2s.ProjectorSettingsC2S;
import com.fenravan.iv.net.c2s.PulledLevelingRollerControlC2S;
import com.fenravan.iv.net.c2s.PurchaseChunkC2S;
import com.fenravan.iv.net.c2s.RentCitizenC2S;
import com.fenravan.iv.net.c2s.RentalCitizenActionC2S;
import com.fenravan.iv.net.c2s.RequestPortraitImageC2S;
import com.fenravan.iv.net.c2s.SelectBlueprintC2S;
import com.fenravan.iv.net.c2s.SelectPortraitImageC2S;
import com.fenravan.iv.net.c2s.SetDetonatorFrequencyC2S;
import com.fenravan.iv.net.c2s.SetPlayerColorC2S;
import com.fenravan.iv.net.c2s.SoldierCommandC2S;
import com.fenravan.iv.net.c2s.SoldierOccupyPositionC2S;
import com.fenravan.iv.net.c2s.SoldierRequestSyncC2S;
import com.fenravan.iv.net.c2s.StartOccupationC2S;
import com.fenravan.iv.net.c2s.SyncPlayerLanguageC2S;
import com.fenravan.iv.net.c2s.TankInputC2S;
import com.fenravan.iv.net.c2s.ToggleEngineC2S;
import com.fenravan.iv.net.c2s.TogglePlayerBuildOpacityC2S;
import com.fenravan.iv.net.c2s.TutorialVoicePlayC2S;
import com.fenravan.iv.net.c2s.UploadPortraitImageC2S;
import com.fenravan.iv.net.c2s.VehicleActivationC2S;
import com.fenravan.iv.net.c2s.VehicleDisassembleC2S;
import com.fenravan.iv.net.c2s.VehicleEntityInputC2S;
import com.fenravan.iv.net.c2s.VehicleInteractC2S;
import com.fenravan.iv.net.c2s.VisionChatC2S;
import com.fenravan.iv.net.c2s.WeaponAimC2S;
import com.fenravan.iv.net.c2s.WeaponModeC2S;
import com.fenravan.iv.net.c2s.WorkerCommandC2S;
import com.fenravan.iv.net.c2s.airport.AirportBuyAirbusC2S;
import com.fenravan.iv.net.c2s.airport.AirportRequestSyncC2S;
import com.fenravan.iv.net.c2s.autosorter.AutoSorterAssignWarehouseC2S;
import com.fenravan.iv.net.c2s.autosorter.AutoSorterRequestSyncC2S;
import com.fenravan.iv.net.c2s.autosorter.AutoSorterToggleC2S;
import com.fenravan.iv.net.c2s.bank.BankDepositC2S;
import com.fenravan.iv.net.c2s.bank.BankWithdrawC2S;
import com.fenravan.iv.net.c2s.bank.EnterPinC2S;
import com.fenravan.iv.net.c2s.bank.HireBankerC2S;
import com.fenravan.iv.net.c2s.bank.LockVaultC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksBuyC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksFormationC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksQueueCancelC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksRequestSyncC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksSetDesiredLevelC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksSleepC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksTrainCitizenC2S;
import com.fenravan.iv.net.c2s.barracks.BarracksUpgradeC2S;
import com.fenravan.iv.net.c2s.barracks.OpenBarracksC2S;
import com.fenravan.iv.net.c2s.barracks.SoldierSetFormationC2S;
import com.fenravan.iv.net.c2s.builder.BuilderBuildFromHandC2S;
import com.fenravan.iv.net.c2s.builder.BuilderCaptureC2S;
import com.fenravan.iv.net.c2s.builder.BuilderHireWorkerC2S;
import com.fenravan.iv.net.c2s.builder.BuilderRequestSyncC2S;
import com.fenravan.iv.net.c2s.builder.BuilderSetRowsC2S;
import com.fenravan.iv.net.c2s.builder.BuilderSetTargetFromLookC2S;
import com.fenravan.iv.net.c2s.builder.BuilderToggleActiveC2S;
import com.fenravan.iv.net.c2s.builder.BuilderToggleFollowC2S;
import com.fenravan.iv.net.c2s.buildershut.AddMaterialC2S;
import com.fenravan.iv.net.c2s.buildershut.AssignBuilderToProjectC2S;
import com.fenravan.iv.net.c2s.buildershut.BuildersHutRequestSyncC2S;
import com.fenravan.iv.net.c2s.buildershut.BuildersHutUpgradeC2S;
import com.fenravan.iv.net.c2s.buildershut.CancelProjectC2S;
import com.fenravan.iv.net.c2s.buildershut.RemoveMaterialC2S;
import com.fenravan.iv.net.c2s.buildershut.UpdateMaterialPriorityC2S;
import com.fenravan.iv.net.c2s.chat.OllamaResponseWithAudioC2S;
import com.fenravan.iv.net.c2s.court.CourtVerdictResponseC2S;
import com.fenravan.iv.net.c2s.court.DeleteCityLawParagraphC2S;
import com.fenravan.iv.net.c2s.court.DeleteLawParagraphC2S;
import com.fenravan.iv.net.c2s.court.FileCaseC2S;
import com.fenravan.iv.net.c2s.court.HireCourtStaffC2S;
import com.fenravan.iv.net.c2s.court.IssueArrestWarrantC2S;
import com.fenravan.iv.net.c2s.court.IssueSentenceC2S;
import com.fenravan.iv.net.c2s.court.OpenCityLawBookC2S;
import com.fenravan.iv.net.c2s.court.OpenLawBookC2S;
import com.fenravan.iv.net.c2s.court.RequestSentencingC2S;
import com.fenravan.iv.net.c2s.court.SaveCityLawParagraphC2S;
import com.fenravan.iv.net.c2s.court.SaveLawParagraphC2S;
import com.fenravan.iv.net.c2s.court.SeedDefaultCityLawsC2S;
import com.fenravan.iv.net.c2s.court.SeedDefaultLawsC2S;
import com.fenravan.iv.net.c2s.court.SubmitDefenseStatementC2S;
import com.fenravan.iv.net.c2s.court.ToggleCityLawBookEnabledC2S;
import com.fenravan.iv.net.c2s.court.ToggleLawBookEnabledC2S;
import com.fenravan.iv.net.c2s.crossworld.CrossworldPortalActionC2S;
import com.fenravan.iv.net.c2s.crossworld.CrossworldTransferPreviewC2S;
import com.fenravan.iv.net.c2s.crossworld.EnableCrossworldModeC2S;
import com.fenravan.iv.net.c2s.diplomacy.AllianceBankActionC2S;
import com.fenravan.iv.net.c2s.diplomacy.CallAlliesC2S;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceColorC2S;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceMemberRankC2S;
import com.fenravan.iv.net.c2s.diplomacy.ChangeAllianceNameC2S;
import com.fenravan.iv.net.c2s.diplomacy.ConfirmWarDeclarationC2S;
import com.fenravan.iv.net.c2s.diplomacy.ConquerChunkC2S;
import com.fenravan.iv.net.c2s.diplomacy.CreateAllianceC2S;
import com.fenravan.iv.net.c2s.diplomacy.DeclareWarC2S;
import com.fenravan.iv.net.c2s.diplomacy.DeclareWarOnChunkC2S;
import com.fenravan.iv.net.c2s.diplomacy.DeleteMessageC2S;
import com.fenravan.iv.net.c2s.diplomacy.HelpAllyC2S;
import com.fenravan.iv.net.c2s.diplomacy.InviteToAllianceC2S;
import com.fenravan.iv.net.c2s.diplomacy.JoinAllianceC2S;
import com.fenravan.iv.net.c2s.diplomacy.KickFromAllianceC2S;
import com.fenravan.iv.net.c2s.diplomacy.LeaveAllianceC2S;
import com.fenravan.iv.net.c2s.diplomacy.MarkMessageReadC2S;
import com.fenravan.iv.net.c2s.diplomacy.PayTributeC2S;
import com.fenravan.iv.net.c2s.diplomacy.RenameCityC2S;
import com.fenravan.iv.net.c2s.diplomacy.RequestPeaceC2S;
import com.fenravan.iv.net.c2s.diplomacy.RespondToPeaceRequestC2S;
import com.fenravan.iv.net.c2s.diplomacy.RespondToSoldierRequestC2S;
import com.fenravan.iv.net.c2s.diplomacy.SendPeaceRequestC2S;
import com.fenravan.iv.net.c2s.diplomacy.SendSoldierRequestC2S;
import com.fenravan.iv.net.c2s.diplomacy.SendTributeC2S;
import com.fenravan.iv.net.c2s.diplomacy.StartSiegeC2S;
import com.fenravan.iv.net.c2s.display.RotateCameraC2S;
import com.fenravan.iv.net.c2s.display.SelectDisplayCameraC2S;
import com.fenravan.iv.net.c2s.economy.CreateCityStockC2S;
import com.fenravan.iv.net.c2s.economy.HeroHallRecruitC2S;
import com.fenravan.iv.net.c2s.economy.HeroHallRequestSyncC2S;
import com.fenravan.iv.net.c2s.economy.HeroMansionHealC2S;
import com.fenravan.iv.net.c2s.economy.HeroMansionRequestSyncC2S;
import com.fenravan.iv.net.c2s.economy.HeroSpecializeC2S;
import com.fenravan.iv.net.c2s.economy.HeroUpgradeC2S;
import com.fenravan.iv.net.c2s.economy.MarketplaceCreateListingC2S;
import com.fenravan.iv.net.c2s.economy.MarketplaceDeleteListingC2S;
import com.fenravan.iv.net.c2s.economy.MarketplacePurchaseC2S;
import com.fenravan.iv.net.c2s.economy.MarketplaceRemoveListingC2S;
import com.fenravan.iv.net.c2s.economy.MarketplaceRequestMyListingsC2S;
import com.fenravan.iv.net.c2s.economy.MarketplaceRequestSyncC2S;
import com.fenravan.iv.net.c2s.economy.MarketplaceRequestTransactionHistoryC2S;
import com.fenravan.iv.net.c2s.economy.MarketplaceUpgradeC2S;
import com.fenravan.iv.net.c2s.economy.PostCityNewsC2S;
import com.fenravan.iv.net.c2s.economy.PostmanRequestSyncC2S;
import com.fenravan.iv.net.c2s.economy.RequestBankOverviewC2S;
import com.fenravan.iv.net.c2s.economy.StockExchangeCancelLimitOrderC2S;
import com.fenravan.iv.net.c2s.economy.StockExchangePlaceLimitOrderC2S;
import com.fenravan.iv.net.c2s.economy.StockExchangeRequestSyncC2S;
import com.fenravan.iv.net.c2s.economy.StockExchangeTradeC2S;
import com.fenravan.iv.net.c2s.economy.TaxOfficeAdjustTaxC2S;
import com.fenravan.iv.net.c2s.economy.TaxOfficeRequestSyncC2S;
import com.fenravan.iv.net.c2s.economy.UpdateCityStockWhitepaperC2S;
import com.fenravan.iv.net.c2s.farm.FarmHireC2S;
import com.fenravan.iv.net.c2s.farm.FarmHireWorkerC2S;
import com.fenravan.iv.net.c2s.farm.FarmRequestAvailableFarmersC2S;
import com.fenravan.iv.net.c2s.farm.FarmRequestSyncC2S;
import com.fenravan.iv.net.c2s.farm.FarmScanC2S;
import com.fenravan.iv.net.c2s.farm.FarmToggleReplantC2S;
import com.fenravan.iv.net.c2s.farm.FarmUpgradeC2S;
import com.fenravan.iv.net.c2s.farmer.FarmerRequestSyncC2S;
import com.fenravan.iv.net.c2s.farmer.FarmerSetFieldCornerC2S;
import com.fenravan.iv.net.c2s.farmer.FarmerToggleActiveC2S;
import com.fenravan.iv.net.c2s.farmer.FarmerToggleWaterC2S;
import com.fenravan.iv.net.c2s.firefighter.BuyFireTruckC2S;
import com.fenravan.iv.net.c2s.firefighter.FirefighterToggleDutyC2S;
import com.fenravan.iv.net.c2s.firefighter.HireFirefighterC2S;
import com.fenravan.iv.net.c2s.hero.EquipHeroItemC2S;
import com.fenravan.iv.net.c2s.hero.SocketGemC2S;
import com.fenravan.iv.net.c2s.hero.UnequipHeroItemC2S;
import com.fenravan.iv.net.c2s.hospital.BuyAmbulanceC2S;
import com.fenravan.iv.net.c2s.hospital.HireNurseC2S;
import com.fenravan.iv.net.c2s.job.AssignJobToCitizenC2S;
import com.fenravan.iv.net.c2s.job.JobBoardActionC2S;
import com.fenravan.iv.net.c2s.job.RequestAvailableCitizensC2S;
import com.fenravan.iv.net.c2s.job.RequestJobScreenCitizensC2S;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackHireWorkerC2S;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackHutHireC2S;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackHutRequestAvailableLumberjacksC2S;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackRequestSyncC2S;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackSetFieldCornerC2S;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackToggleActiveC2S;
import com.fenravan.iv.net.c2s.lumberjack.LumberjackToggleReplantC2S;
import com.fenravan.iv.net.c2s.lumberjackhut.LumberjackHutRequestSyncC2S;
import com.fenravan.iv.net.c2s.lumberjackhut.LumberjackHutScanC2S;
import com.fenravan.iv.net.c2s.lumberjackhut.LumberjackHutToggleReplantC2S;
import com.fenravan.iv.net.c2s.lumberjackhut.LumberjackHutUpgradeC2S;
import com.fenravan.iv.net.c2s.military.MilitaryBuyAircraftC2S;
import com.fenravan.iv.net.c2s.military.MilitaryRecallAircraftC2S;
import com.fenravan.iv.net.c2s.military.MilitaryRequestSyncC2S;
import com.fenravan.iv.net.c2s.military.MilitarySetTargetC2S;
import com.fenravan.iv.net.c2s.mine.MineAssignMinerC2S;
import com.fenravan.iv.net.c2s.mine.MineHireC2S;
import com.fenravan.iv.net.c2s.mine.MineHireWorkerC2S;
import com.fenravan.iv.net.c2s.mine.MineRecallMinerC2S;
import com.fenravan.iv.net.c2s.mine.MineRequestAvailableMinersC2S;
import com.fenravan.iv.net.c2s.mine.MineRequestSyncC2S;
import com.fenravan.iv.net.c2s.mine.MineScanC2S;
import com.fenravan.iv.net.c2s.mine.MineSetDepthC2S;
import com.fenravan.iv.net.c2s.mine.MineSetPalletAreaC2S;
import com.fenravan.iv.net.c2s.mine.MineShaftUpgradeC2S;
import com.fenravan.iv.net.c2s.mine.MineStartPalletWorkC2S;
import com.fenravan.iv.net.c2s.mine.MineUpgradeC2S;
import com.fenravan.iv.net.c2s.miner.MinerAssignDrillVehicleC2S;
import com.fenravan.iv.net.c2s.miner.MinerCycleLadderFaceC2S;
import com.fenravan.iv.net.c2s.miner.MinerDepthAdjustC2S;
import com.fenravan.iv.net.c2s.miner.MinerRequestSyncC2S;
import com.fenravan.iv.net.c2s.miner.MinerSetDirectionLookC2S;
import com.fenravan.iv.net.c2s.miner.MinerSetDrillWorkAreaC2S;
import com.fenravan.iv.net.c2s.miner.MinerSetPalletAreaC2S;
import com.fenravan.iv.net.c2s.miner.MinerSetStartFromLookC2S;
import com.fenravan.iv.net.c2s.miner.MinerSetStartFromPlayerPosC2S;
import com.fenravan.iv.net.c2s.miner.MinerToggleC2S;
import com.fenravan.iv.net.c2s.minerunload.MinerUnloadToggleC2S;
import com.fenravan.iv.net.c2s.music.RadioInsertDiscC2S;
import com.fenravan.iv.net.c2s.pharmacy.HirePharmacistC2S;
import com.fenravan.iv.net.c2s.police.BuyPoliceCarC2S;
import com.fenravan.iv.net.c2s.police.CustodyActionC2S;
import com.fenravan.iv.net.c2s.police.HirePoliceOfficerC2S;
import com.fenravan.iv.net.c2s.police.OpenCustodyPanelC2S;
import com.fenravan.iv.net.c2s.prison.AddPlayerWarrantC2S;
import com.fenravan.iv.net.c2s.prison.CancelPlayerWarrantC2S;
import com.fenravan.iv.net.c2s.prison.PlayerWarrantListSyncS2C;
import com.fenravan.iv.net.c2s.prison.PrisonAdmitPlayerC2S;
import com.fenravan.iv.net.c2s.prison.PrisonHireGuardC2S;
import com.fenravan.iv.net.c2s.prison.PrisonTransferC2S;
import com.fenravan.iv.net.c2s.prison.PrisonUpgradeC2S;
import com.fenravan.iv.net.c2s.prison.RequestWarrantListC2S;
import com.fenravan.iv.net.c2s.production.RepairFacilityC2S;
import com.fenravan.iv.net.c2s.production.UpgradeFacilityC2S;
import com.fenravan.iv.net.c2s.production.ViewFacilityDetailsC2S;
import com.fenravan.iv.net.c2s.quest.AbandonQuestC2S;
import com.fenravan.iv.net.c2s.quest.ClaimQuestRewardC2S;
import com.fenravan.iv.net.c2s.quest.CompleteQuestC2S;
import com.fenravan.iv.net.c2s.rancher.RancherHireWorkerC2S;
import com.fenravan.iv.net.c2s.rancher.RancherScanC2S;
import com.fenravan.iv.net.c2s.rancher.RancherToggleBreedC2S;
import com.fenravan.iv.net.c2s.rancher.RancherToggleC2S;
import com.fenravan.iv.net.c2s.rancher.RancherToggleFoodTroughC2S;
import com.fenravan.iv.net.c2s.rancher.RancherToggleWaterTroughC2S;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockHireC2S;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockPenConfigC2S;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockRequestAvailableRanchersC2S;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockRequestSyncC2S;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockScanC2S;
import com.fenravan.iv.net.c2s.rancherblock.RancherBlockUpgradeC2S;
import com.fenravan.iv.net.c2s.refugee.AcceptRefugeeC2S;
import com.fenravan.iv.net.c2s.refugee.AssignHousingC2S;
import com.fenravan.iv.net.c2s.refugee.AssignJobC2S;
import com.fenravan.iv.net.c2s.refugee.BulkRepatriationC2S;
import com.fenravan.iv.net.c2s.refugee.PromoteRefugeeC2S;
import com.fenravan.iv.net.c2s.refugee.RejectRefugeeC2S;
import com.fenravan.iv.net.c2s.refugee.SendRefugeeBackC2S;
import com.fenravan.iv.net.c2s.refugee.SendRefugeeRepatriationC2S;
import com.fenravan.iv.net.c2s.researchcenter.PromoteNurseToDoctorC2S;
import com.fenravan.iv.net.c2s.researchcenter.ResearchCenterAddScholarC2S;
import com.fenravan.iv.net.c2s.researchcenter.ResearchCenterHireScholarC2S;
import com.fenravan.iv.net.c2s.researchcenter.ResearchStartC2S;
import com.fenravan.iv.net.c2s.restaurant.FireRestaurantWorkerC2S;
import com.fenravan.iv.net.c2s.restaurant.HireRestaurantWorkerC2S;
import com.fenravan.iv.net.c2s.sawmill.SawmillAssignLumberjackC2S;
import com.fenravan.iv.net.c2s.sawmill.SawmillAssignWorkerC2S;
import com.fenravan.iv.net.c2s.sawmill.SawmillUpgradeC2S;
import com.fenravan.iv.net.c2s.solararray.SolarArrayUpgradeC2S;
import com.fenravan.iv.net.c2s.spotlight.DiscoBallConfigC2S;
import com.fenravan.iv.net.c2s.spotlight.SpotlightConfigC2S;
import com.fenravan.iv.net.c2s.spotlight.SpotlightSetPointsC2S;
import com.fenravan.iv.net.c2s.spotlight.SpotlightSyncGroupC2S;
import com.fenravan.iv.net.c2s.storage.RentalStorageAssignC2S;
import com.fenravan.iv.net.c2s.storage.RentalStorageRequestC2S;
import com.fenravan.iv.net.c2s.tailor.TailorShopHireC2S;
import com.fenravan.iv.net.c2s.tailor.TailorShopSetQueueC2S;
import com.fenravan.iv.net.c2s.tailor.TailorShopUpgradeC2S;
import com.fenravan.iv.net.c2s.townhall.TownHallRequestSyncC2S;
import com.fenravan.iv.net.c2s.townhall.TownHallUpgradeC2S;
import com.fenravan.iv.net.c2s.train.TrainThrottleC2S;
import com.fenravan.iv.net.c2s.transporter.OpenTransporterConfigC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterAddRouteC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterAmountC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterAssignWarehouseC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterDeleteIndexC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterDeleteRouteC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterMoveRouteC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterOverlayRequestC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterRequestSyncC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterStationRouteC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterToggleActiveC2S;
import com.fenravan.iv.net.c2s.transporter.TransporterToggleIndexC2S;
import com.fenravan.iv.net.c2s.village.AcceptVillageRouteC2S;
import com.fenravan.iv.net.c2s.village.CancelVillageRouteC2S;
import com.fenravan.iv.net.c2s.village.OpenVillageTradeC2S;
import com.fenravan.iv.net.c2s.villagershome.VHAssignC2S;
import com.fenravan.iv.net.c2s.villagershome.VHBuyC2S;
import com.fenravan.iv.net.c2s.villagershome.VHRequestSyncC2S;
import com.fenravan.iv.net.c2s.villagershome.VHScanC2S;
import com.fenravan.iv.net.c2s.villagershome.VillagersHomeUpgradeC2S;
import com.fenravan.iv.net.c2s.voicechat.VoiceAudioC2S;
import com.fenravan.iv.net.c2s.war.GrantAsylumC2S;
import com.fenravan.iv.net.c2s.war.RequestConquestTargetsC2S;
import com.fenravan.iv.net.c2s.war.StartAttackC2S;
import com.fenravan.iv.net.c2s.war.StartConquestC2S;
import com.fenravan.iv.net.c2s.war.StartRaidC2S;
import com.fenravan.iv.net.c2s.war.StartReconnaissanceC2S;
import com.fenravan.iv.net.c2s.warehouse.BindWarehouseToLookedTransporterC2S;
import com.fenravan.iv.net.c2s.warehouse.RouteCreationC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseAddChestC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseAddChestFromLookC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseAddRouteFromHandC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseAddRouteTagC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseAssignWorkerC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseBuySorterC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseDeleteRouteC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseRemoveRouteC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseRenameRouteC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseRequestCitizensC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseRequestSyncC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseScanC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseSelectC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseSetCornerC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseTrainAutoSorterC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseTrainTransporterC2S;
import com.fenravan.iv.net.c2s.warehouse.WarehouseUpgradeC2S;
import com.fenravan.iv.net.c2s.waterpurifier.SetWaterPurifierTargetC2S;
import com.fenravan.iv.net.c2s.waterpurifier.WaterPurifierTableFireC2S;
import com.fenravan.iv.net.c2s.waterpurifier.WaterPurifierTableHireC2S;
import com.fenravan.iv.net.c2s.waterpurifier.WaterPurifierTableUpgradeC2S;
import com.fenravan.iv.net.c2s.waterpurifier.WaterPurifierToggleActiveC2S;
import com.fenravan.iv.net.c2s.weapon.GunFireC2S;
import com.fenravan.iv.net.c2s.weapon.GunReloadC2S;
import com.fenravan.iv.net.c2s.weapon.GunZoomC2S;
import com.fenravan.iv.net.c2s.weapon.MortarAdjustC2S;
import com.fenravan.iv.net.c2s.weapon.MortarFireC2S;
import com.fenravan.iv.net.c2s.weapon.MortarRemoteAssignC2S;
import com.fenravan.iv.net.c2s.weapon.MortarRemoteFireC2S;
import com.fenravan.iv.net.c2s.weapon.MortarRemoteRemoveC2S;
import com.fenravan.iv.net.c2s.weapon.OpenScopeMenuC2S;
import com.fenravan.iv.net.c2s.windmill.WindmillToggleC2S;
import com.fenravan.iv.net.c2s.windmill.WindmillUpgradeC2S;
import com.fenravan.iv.net.c2s.worker.GenericWorkerTogglePauseC2S;
import com.fenravan.iv.net.handler.ActivatePlayerBuildC2SHandler;
import com.fenravan.iv.net.handler.AddMaterialC2SHandler;
import com.fenravan.iv.net.handler.AllianceBankActionC2SHandler;
import com.fenravan.iv.net.handler.ArtistPaintAssignC2SHandler;
import com.fenravan.iv.net.handler.AssignBuilderToProjectC2SHandler;
import com.fenravan.iv.net.handler.BuildersHutRequestSyncC2SHandler;
import com.fenravan.iv.net.handler.BuildersHutUpgradeC2SHandler;
import com.fenravan.iv.net.handler.BulldozerControlC2SHandler;
import com.fenravan.iv.net.handler.CallAlliesC2SHandler;
import com.fenravan.iv.net.handler.CancelPlayerBuildC2SHandler;
import com.fenravan.iv.net.handler.CancelProjectC2SHandler;
import com.fenravan.iv.net.handler.CatapultFireC2SHandler;
import com.fenravan.iv.net.handler.ChangeAllianceColorC2SHandler;
import com.fenravan.iv.net.handler.ChangeAllianceMemberRankC2SHandler;
import com.fenravan.iv.net.handler.ChangeAllianceNameC2SHandler;
import com.fenravan.iv.net.handler.ChunkPurchaseC2SHandler;
import com.fenravan.iv.net.handler.CitizenFollowToggleC2SHandler;
import com.fenravan.iv.net.handler.CityExpansionPurchaseC2SHandler;
import com.fenravan.iv.net.handler.ConfirmWarDeclarationC2SHandler;
import com.fenravan.iv.net.handler.ConquerChunkC2SHandler;
import com.fenravan.iv.net.handler.ConstructionSiteS2CHandler;
import com.fenravan.iv.net.handler.CreateAllianceC2SHandler;
import com.fenravan.iv.net.handler.CreateCurrencyCheckC2SHandler;
import com.fenravan.iv.net.handler.DeclareWarC2SHandler;
import com.fenravan.iv.net.handler.DeclareWarOnChunkC2SHandler;
import com.fenravan.iv.net.handler.DeleteMessageC2SHandler;
import com.fenravan.iv.net.handler.DrillVehicleControlC2SHandler;
import com.fenravan.iv.net.handler.EnderPearlCannonInputC2SHandler;
import com.fenravan.iv.net.handler.ExecuteRaidC2SHandler;
import com.fenravan.iv.net.handler.ExtendRentalC2SHandler;
import com.fenravan.iv.net.handler.FarmHireC2SHandler;
import com.fenravan.iv.net.handler.FarmRequestAvailableFarmersC2SHandler;
import com.fenravan.iv.net.handler.FarmRequestSyncC2SHandler;
import com.fenravan.iv.net.handler.FarmScanC2SHandler;
import com.fenravan.iv.net.handler.FarmToggleReplantC2SHandler;
import com.fenravan.iv.net.handler.FarmUpgradeC2SHandler;
import com.fenravan.iv.net.handler.GhastLauncherInputC2SHandler;
import com.fenravan.iv.net.handler.GhastTargetSetC2SHandler;
import com.fenravan.iv.net.handler.HelpAllyC2SHandler;
import com.fenravan.iv.net.handler.ImageGenC2SHandler;
import com.fenravan.iv.net.handler.IntroSkipC2SHandler;
import com.fenravan.iv.net.handler.InviteToAllianceC2SHandler;
import com.fenravan.iv.net.handler.JoinAllianceC2SHandler;
import com.fenravan.iv.net.handler.KickFromAllianceC2SHandler;
import com.fenravan.iv.net.handler.LeaveAllianceC2SHandler;
import com.fenravan.iv.net.handler.LumberjackHutHireC2SHandler;
import com.fenravan.iv.net.handler.LumberjackHutRequestAvailableLumberjacksC2SHandler;
import com.fenravan.iv.net.handler.LumberjackHutRequestSyncC2SHandler;
import com.fenravan.iv.net.handler.LumberjackHutScanC2SHandler;
import com.fenravan.iv.net.handler.LumberjackHutToggleReplantC2SHandler;
import com.fenravan.iv.net.handler.LumberjackHutUpgradeC2SHandler;
import com.fenravan.iv.net.handler.MarkMessageReadC2SHandler;
import com.fenravan.iv.net.handler.MineAssignMinerC2SHandler;
import com.fenravan.iv.net.handler.MineHireC2SHandler;
import com.fenravan.iv.net.handler.MineRecallMinerC2SHandler;
import com.fenravan.iv.net.handler.MineRequestAvailableMinersC2SHandler;
import com.fenravan.iv.net.handler.MineRequestSyncC2SHandler;
import com.fenravan.iv.net.handler.MineScanC2SHandler;
import com.fenravan.iv.net.handler.MineSetDepthC2SHandler;
import com.fenravan.iv.net.handler.MineSetPalletAreaC2SHandler;
import com.fenravan.iv.net.handler.MineShaftUpgradeC2SHandler;
import com.fenravan.iv.net.handler.MineStartPalletWorkC2SHandler;
import com.fenravan.iv.net.handler.MineUpgradeC2SHandler;
import com.fenravan.iv.net.handler.OllamaResponseWithAudioC2SHandler;
import com.fenravan.iv.net.handler.OpenVehicleInventoryC2SHandler;
import com.fenravan.iv.net.handler.PayTributeC2SHandler;
import com.fenravan.iv.net.handler.PrisonAdmitPlayerC2SHandler;
import com.fenravan.iv.net.handler.PrisonHireGuardC2SHandler;
import com.fenravan.iv.net.handler.PrisonUpgradeC2SHandler;
import com.fenravan.iv.net.handler.PulledLevelingRollerControlC2SHandler;
import com.fenravan.iv.net.handler.RancherBlockHireC2SHandler;
import com.fenravan.iv.net.handler.RancherBlockPenConfigC2SHandler;
import com.fenravan.iv.net.handler.RancherBlockRequestAvailableRanchersC2SHandler;
import com.fenravan.iv.net.handler.RancherBlockRequestSyncC2SHandler;
import com.fenravan.iv.net.handler.RancherBlockScanC2SHandler;
import com.fenravan.iv.net.handler.RancherBlockUpgradeC2SHandler;
import com.fenravan.iv.net.handler.RemoveMaterialC2SHandler;
import com.fenravan.iv.net.handler.RentCitizenC2SHandler;
import com.fenravan.iv.net.handler.RentalCitizenActionC2SHandler;
import com.fenravan.iv.net.handler.RequestPeaceC2SHandler;
import com.fenravan.iv.net.handler.RequestPortraitImageC2SHandler;
import com.fenravan.iv.net.handler.ResearchCenterAddScholarC2SHandler;
import com.fenravan.iv.net.handler.ResearchCenterHireScholarC2SHandler;
import com.fenravan.iv.net.handler.ResearchStartC2SHandler;
import com.fenravan.iv.net.handler.ResearchSyncS2CHandler;
import com.fenravan.iv.net.handler.RespondToPeaceRequestC2SHandler;
import com.fenravan.iv.net.handler.RespondToSoldierRequestC2SHandler;
import com.fenravan.iv.net.handler.SelectBlueprintC2SHandler;
import com.fenravan.iv.net.handler.SendPeaceRequestC2SHandler;
import com.fenravan.iv.net.handler.SendSoldierRequestC2SHandler;
import com.fenravan.iv.net.handler.SendTributeC2SHandler;
import com.fenravan.iv.net.handler.SetWaterPurifierTargetC2SHandler;
import com.fenravan.iv.net.handler.SolarArrayUpgradeC2SHandler;
import com.fenravan.iv.net.handler.SoldierOccupyPositionC2SHandler;
import com.fenravan.iv.net.handler.StartOccupationC2SHandler;
import com.fenravan.iv.net.handler.SyncPlayerBuildsS2CHandler;
import com.fenravan.iv.net.handler.SyncPlayerLanguageC2SHandler;
import com.fenravan.iv.net.handler.TankInputC2SHandler;
import com.fenravan.iv.net.handler.ToggleEnginePacketHandler;
import com.fenravan.iv.net.handler.TogglePlayerBuildOpacityC2SHandler;
import com.fenravan.iv.net.handler.TutorialVoicePlayC2SHandler;
import com.fenravan.iv.net.handler.UpdateMaterialPriorityC2SHandler;
import com.fenravan.iv.net.handler.UploadPortraitImageC2SHandler;
import com.fenravan.iv.net.handler.VehicleActivationC2SHandler;
import com.fenravan.iv.net.handler.VehicleDisassembleC2SHandler;
import com.fenravan.iv.net.handler.VehicleDismountPacketHandler;
import com.fenravan.iv.net.handler.VehicleEntityInputC2SHandler;
import com.fenravan.iv.net.handler.VehicleInputPacketHandler;
import com.fenravan.iv.net.handler.VehicleInteractC2SHandler;
import com.fenravan.iv.net.handler.VisionChatC2SHandler;
import com.fenravan.iv.net.handler.WeaponAimC2SHandler;
import com.fenravan.iv.net.handler.WeaponModeC2SHandler;
import com.fenravan.iv.net.handler.war.GrantAsylumC2SHandler;
import com.fenravan.iv.net.handler.war.RequestConquestTargetsC2SHandler;
import com.fenravan.iv.net.handler.war.StartAttackC2SHandler;
import com.fenravan.iv.net.handler.war.StartConquestC2SHandler;
import com.fenravan.iv.net.handler.war.StartRaidC2SHandler;
import com.fenravan.iv.net.handler.war.StartReconnaissanceC2SHandler;
import com.fenravan.iv.net.packet.VehicleDismountPacket;
import com.fenravan.iv.net.packet.VehicleInputPacket;
import com.fenravan.iv.net.s2c.ArtistPaintStartS2C;
import com.fenravan.iv.net.s2c.ChatBubbleS2C;
import com.fenravan.iv.net.s2c.CitizenSyncS2C;
import com.fenravan.iv.net.s2c.ConstructionSiteS2C;
import com.fenravan.iv.net.s2c.ImageGenResultS2C;
import com.fenravan.iv.net.s2c.IntroSceneStateS2C;
import com.fenravan.iv.net.s2c.MushroomCloudS2C;
import com.fenravan.iv.net.s2c.OpenCountrySellerScreenS2C;
import com.fenravan.iv.net.s2c.OpenDisplayScreenS2C;
import com.fenravan.iv.net.s2c.OpenMenuDataS2C;
import com.fenravan.iv.net.s2c.OpenPortraitSelectionS2C;
import com.fenravan.iv.net.s2c.OpenRentalCitizenScreenS2C;
import com.fenravan.iv.net.s2c.OpenVehicleControlsS2C;
import com.fenravan.iv.net.s2c.PortraitImageChunkS2C;
import com.fenravan.iv.net.s2c.PortraitImageUploadedS2C;
import com.fenravan.iv.net.s2c.RentalCitizenPromptS2C;
import com.fenravan.iv.net.s2c.RequestImageGenS2C;
import com.fenravan.iv.net.s2c.RequestScreenshotS2C;
import com.fenravan.iv.net.s2c.ShowBuildPreviewS2C;
import com.fenravan.iv.net.s2c.SoldierSyncS2C;
import com.fenravan.iv.net.s2c.SyncChunkOwnershipS2C;
import com.fenravan.iv.net.s2c.SyncPlayerBuildsS2C;
import com.fenravan.iv.net.s2c.SyncVillageCentersS2C;
import com.fenravan.iv.net.s2c.VehicleBlockUpdateS2C;
import com.fenravan.iv.net.s2c.VehicleDespawnS2C;
import com.fenravan.iv.net.s2c.VehiclePlayerMountS2C;
import com.fenravan.iv.net.s2c.VehicleSnapshotChunkS2C;
import com.fenravan.iv.net.s2c.VehicleSpawnS2C;
import com.fenravan.iv.net.s2c.VehicleSyncS2C;
import com.fenravan.iv.net.s2c.WorkerSyncS2C;
import com.fenravan.iv.net.s2c.airport.AirportSyncS2C;
import com.fenravan.iv.net.s2c.autosorter.AutoSorterSyncS2C;
import com.fenravan.iv.net.s2c.bank.OpenBankScreenS2C;
import com.fenravan.iv.net.s2c.bank.OpenPinScreenS2C;
import com.fenravan.iv.net.s2c.barracks.BarracksSoldiersS2C;
import com.fenravan.iv.net.s2c.barracks.BarracksSyncS2C;
import com.fenravan.iv.net.s2c.builder.BuilderSyncS2C;
import com.fenravan.iv.net.s2c.buildershut.BuildersHutSyncS2C;
import com.fenravan.iv.net.s2c.buildershut.MaterialPriorityUpdateS2C;
import com.fenravan.iv.net.s2c.chat.RequestOllamaChatS2C;
import com.fenravan.iv.net.s2c.court.OpenAllianceCourtScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenCityLawBookScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenCourtScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenDefenseStatementS2C;
import com.fenravan.iv.net.s2c.court.OpenLawBookScreenS2C;
import com.fenravan.iv.net.s2c.court.OpenSentencingScreenS2C;
import com.fenravan.iv.net.s2c.court.RequestCourtVerdictS2C;
import com.fenravan.iv.net.s2c.crossworld.CrossworldTransferPreviewS2C;
import com.fenravan.iv.net.s2c.crossworld.OpenCrossworldActivationS2C;
import com.fenravan.iv.net.s2c.crossworld.OpenCrossworldPortalS2C;
import com.fenravan.iv.net.s2c.diplomacy.AllianceSyncS2C;
import com.fenravan.iv.net.s2c.diplomacy.DiplomacySyncS2C;
import com.fenravan.iv.net.s2c.diplomacy.ReputationSyncS2C;
import com.fenravan.iv.net.s2c.economy.BankOverviewSyncS2C;
import com.fenravan.iv.net.s2c.economy.HeroHallSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.HeroMansionSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.MarketplaceMyListingsSyncS2C;
import com.fenravan.iv.net.s2c.economy.MarketplaceSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.MarketplaceTierSyncS2C;
import com.fenravan.iv.net.s2c.economy.MarketplaceTransactionHistorySyncS2C;
import com.fenravan.iv.net.s2c.economy.PlayerBalanceSyncS2C;
import com.fenravan.iv.net.s2c.economy.PostmanSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.StockExchangeSyncDataS2C;
import com.fenravan.iv.net.s2c.economy.TaxOfficeSyncDataS2C;
import com.fenravan.iv.net.s2c.farm.FarmAvailableFarmersS2C;
import com.fenravan.iv.net.s2c.farm.FarmSyncS2C;
import com.fenravan.iv.net.s2c.farmer.FarmerSyncS2C;
import com.fenravan.iv.net.s2c.farming.FarmPlotChunkSnapshotS2C;
import com.fenravan.iv.net.s2c.firefighter.OpenFirefighterHireScreenS2C;
import com.fenravan.iv.net.s2c.hero.HeroEquipmentSyncS2C;
import com.fenravan.iv.net.s2c.hospital.OpenHospitalHireScreenS2C;
import com.fenravan.iv.net.s2c.job.AvailableCitizensS2C;
import com.fenravan.iv.net.s2c.job.JobScreenCitizensS2C;
import com.fenravan.iv.net.s2c.job.OpenJobBoardScreenS2C;
import com.fenravan.iv.net.s2c.lumberjack.LumberjackSyncS2C;
import com.fenravan.iv.net.s2c.lumberjackhut.LumberjackHutAvailableLumberjacksS2C;
import com.fenravan.iv.net.s2c.lumberjackhut.LumberjackHutSyncS2C;
import com.fenravan.iv.net.s2c.map.CityEntityPositionSyncS2C;
import com.fenravan.iv.net.s2c.map.SurfaceChunkS2C;
import com.fenravan.iv.net.s2c.military.MilitaryTerminalSyncS2C;
import com.fenravan.iv.net.s2c.mine.MineAvailableMinersS2C;
import com.fenravan.iv.net.s2c.mine.MineSyncS2C;
import com.fenravan.iv.net.s2c.miner.MinerSyncS2C;
import com.fenravan.iv.net.s2c.music.CitizenDanceS2C;
import com.fenravan.iv.net.s2c.music.RadioAnimationS2C;
import com.fenravan.iv.net.s2c.music.RadioPlaybackS2C;
import com.fenravan.iv.net.s2c.pharmacy.OpenPharmacyHireScreenS2C;
import com.fenravan.iv.net.s2c.police.OpenCustodyPanelS2C;
import com.fenravan.iv.net.s2c.police.OpenPoliceHireScreenS2C;
import com.fenravan.iv.net.s2c.rancherblock.RancherBlockAvailableRanchersS2C;
import com.fenravan.iv.net.s2c.rancherblock.RancherBlockSyncS2C;
import com.fenravan.iv.net.s2c.researchcenter.ResearchSyncS2C;
import com.fenravan.iv.net.s2c.restaurant.OpenRestaurantHireScreenS2C;
import com.fenravan.iv.net.s2c.spy.SpyMapDataS2C;
import com.fenravan.iv.net.s2c.spy.SpyPositionSyncS2C;
import com.fenravan.iv.net.s2c.storage.RentalStorageAssignmentsS2C;
import com.fenravan.iv.net.s2c.storage.RentalStorageMarkersS2C;
import com.fenravan.iv.net.s2c.townhall.TownHallSyncS2C;
import com.fenravan.iv.net.s2c.transporter.TransporterOverlayS2C;
import com.fenravan.iv.net.s2c.transporter.TransporterRoutesS2C;
import com.fenravan.iv.net.s2c.transporter.TransporterSyncS2C;
import com.fenravan.iv.net.s2c.village.OpenVillageTradeS2C;
import com.fenravan.iv.net.s2c.villagershome.SetMenuBlockPosS2C;
import com.fenravan.iv.net.s2c.villagershome.VillagersHomeCandidatesS2C;
import com.fenravan.iv.net.s2c.villagershome.VillagersHomeSyncS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCAudioS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextResponseS2C;
import com.fenravan.iv.net.s2c.voicechat.NPCTextToSpeakS2C;
import com.fenravan.iv.net.s2c.war.AttackProgressS2C;
import com.fenravan.iv.net.s2c.war.ConquestProgressS2C;
import com.fenravan.iv.net.s2c.war.ConquestTargetsS2C;
import com.fenravan.iv.net.s2c.war.RaidProgressS2C;
import com.fenravan.iv.net.s2c.war.ReconDataS2C;
import com.fenravan.iv.net.s2c.war.RefugeeRequestS2C;
import com.fenravan.iv.net.s2c.warehouse.WarehouseCitizensS2C;
import com.fenravan.iv.net.s2c.warehouse.WarehouseSyncS2C;
import com.fenravan.iv.network.AdminSafeZoneC2S;
import com.fenravan.iv.network.DefenseMinistryPacket;
import com.fenravan.iv.network.ExecuteRaidPacket;
import com.fenravan.iv.network.RaidCompletePacket;
import com.fenravan.iv.network.SecurityTerminalPacket;
import com.fenravan.iv.network.SoldierProgressPacket;

import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import com.fenravan.iv.net.handler.HireBankerC2SHandler;
import com.fenravan.iv.net.handler.HireRestaurantWorkerC2SHandler;
import com.fenravan.iv.net.handler.PlaceArchitectureC2SHandler;
import com.fenravan.iv.net.handler.PlaceVoxBuildC2SHandler;
import com.fenravan.iv.net.handler.PortraitImageChunkS2CHandler;
import com.fenravan.iv.net.handler.PortraitImageUploadedS2CHandler;
import com.fenravan.iv.net.handler.SetPlayerColorC2SHandler;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import com.fenravan.iv.net.handler.BuilderHireWorkerC2SHandler;
import com.fenravan.iv.net.handler.CitizenChatC2SHandler;
import com.fenravan.iv.net.handler.DiplomacySyncHandler;
import com.fenravan.iv.net.handler.FarmHireWorkerC2SHandler;
import com.fenravan.iv.net.handler.IntroSceneStateS2CHandler;
import com.fenravan.iv.net.handler.LumberjackHireWorkerC2SHandler;
import com.fenravan.iv.net.handler.MineHireWorkerC2SHandler;
import com.fenravan.iv.net.handler.RancherHireWorkerC2SHandler;
import com.fenravan.iv.net.handler.VoiceAudioC2SHandler;

/**
 * Registers all custom network payloads. Repeated calls are ignored.
 */
public final class IVPayloads {
    /**
     * Shared slf4j logger for the registration trace. The info lines between groups are written in
     * order, so the last one in the log shows which group had been reached if a later registration
     * call throws.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(IVPayloads.class);

    /**
     * Once-only guard for register. It is read and written only inside the synchronized block on
     * IVPayloads.class and is never set back to false. Traced: the first call sees false, sets
     * true and binds every payload; a second call sees true, logs the warning and returns without
     * binding anything on the registrar of that second event.
     */
    private static boolean registered = false;
    /**
     * Private and empty, so the class cannot be instantiated from outside; every member is static
     * and the class acts only as a holder for register and the handler wrappers.
     */
    private IVPayloads() {}

    /**
     * Builds the whole payload table from one event. Each registrar call takes three things: the
     * payload's TYPE identifier, a stream codec that turns the payload into bytes and back, and a
     * handler receiving the decoded payload with an IPayloadContext. To add a payload, add one
     * call here, choosing playToServer when the client sends it and playToClient when the server
     * sends it.
     */
    public static void register(RegisterPayloadHandlersEvent event) {
        // Logged before the guard, so every call leaves this line in the log, including repeat
        // calls that are then skipped.
        LOGGER.info("🟢🟢🟢 IVPayloads.register() CALLED");
        // Locking on the class object makes the check of registered and the setting of it one
        // atomic step. Two threads entering at once cannot both see false and both go on to bind
        // payloads.
        synchronized (IVPayloads.class) {
            // A repeat call takes this branch. Nothing after the lock runs, so the registrar of
            // this later event receives no payload types from this class.
            if (registered) {
                LOGGER.warn("🔴 IVPayloads.register() - Already registered, skipping");
                return;
            }
            // The flag is set before any payload is bound, and the binding itself runs after the
            // lock is released. If a registration call below throws partway, a later call still
            // returns early rather than trying again.
            registered = true;
        }
        // Logs the same namespace string that is passed to event.registrar on the next line.
        LOGGER.info("🟢 Creating PayloadRegistrar for mod: {}", "intelligentvillagers");
        // One registrar instance serves every plain registration in this method. Only the
        // projector payload near the end goes through a derived registrar from r.optional().
        final PayloadRegistrar r = event.registrar("intelligentvillagers");
        // Client-bound menu data is bound straight to the payload's own static handle method.
        // There is no dist check in this class for it, so any side check has to happen inside that
        // method.
        r.playToClient(OpenMenuDataS2C.TYPE,    OpenMenuDataS2C.STREAM_CODEC, OpenMenuDataS2C::handle);

        // ═══════════════════════════════════════════════════════════════════════════
        // Crossworld Portal System
        // ═══════════════════════════════════════════════════════════════════════════

        r.playToServer(EnableCrossworldModeC2S.TYPE, EnableCrossworldModeC2S.STREAM_CODEC, EnableCrossworldModeC2S::handle);
        // Portal actions and transfer previews are client-to-server requests. Like the crossworld
        // mode switch just above, they are handled by static handle methods on the payload classes
        // themselves.
        r.playToServer(CrossworldPortalActionC2S.TYPE, CrossworldPortalActionC2S.STREAM_CODEC, CrossworldPortalActionC2S::handle);
        r.playToServer(CrossworldTransferPreviewC2S.TYPE, CrossworldTransferPreviewC2S.STREAM_CODEC, CrossworldTransferPreviewC2S::handle);
        // The three client-bound crossworld payloads go through private on* wrappers at the bottom
        // of this class. Those wrappers call IVPayloadsClient only when the physical distribution
        // is the client.
        r.playToClient(OpenCrossworldActivationS2C.TYPE, OpenCrossworldActivationS2C.STREAM_CODEC, IVPayloads::onOpenCrossworldActivation);
        r.playToClient(OpenCrossworldPortalS2C.TYPE, OpenCrossworldPortalS2C.STREAM_CODEC, IVPayloads::onOpenCrossworldPortal);
        // The transfer preview has a type for each direction. CrossworldTransferPreviewC2S is sent
        // to the server, and this S2C type is the client-bound counterpart, which
        // onCrossworldTransferPreview passes on to IVPayloadsClient.
        r.playToClient(CrossworldTransferPreviewS2C.TYPE, CrossworldTransferPreviewS2C.STREAM_CODEC, IVPayloads::onCrossworldTransferPreview);

        // ═══════════════════════════════════════════════════════════════════════════
        // AutoSorter system
        // ═══════════════════════════════════════════════════════════════════════════
        // C2S
        r.playToServer(AutoSorterAssignWarehouseC2S.TYPE, AutoSorterAssignWarehouseC2S.STREAM_CODEC, AutoSorterAssignWarehouseC2S::handle);
        // The warehouse assignment, toggle and sync request for the auto sorter are all
        // server-bound. Each payload class supplies both its own stream codec and its own static
        // handler.
        r.playToServer(AutoSorterToggleC2S.TYPE, AutoSorterToggleC2S.STREAM_CODEC, AutoSorterToggleC2S::handle);
        // The sync request sits with AutoSorterSyncS2C registered just below, the only
        // client-bound type in this group. The client's handling of that type goes through
        // onAutoSorterSync.
        r.playToServer(AutoSorterRequestSyncC2S.TYPE, AutoSorterRequestSyncC2S.STREAM_CODEC, AutoSorterRequestSyncC2S::handle);

        // S2C
        r.playToClient(AutoSorterSyncS2C.TYPE, AutoSorterSyncS2C.STREAM_CODEC, IVPayloads::onAutoSorterSync);

        // ═══════════════════════════════════════════════════════════════════════════
        // Generic Builder and its Hut systems
        // ═══════════════════════════════════════════════════════════════════════════

        // BUILDER SYSTEM PACKETS (GenericBuilder)
        r.playToServer(BuilderRequestSyncC2S.TYPE, BuilderRequestSyncC2S.STREAM_CODEC, BuilderRequestSyncC2S::handle);
        // Builder sync is the single client-bound type of the builder group and is routed through
        // onBuilderSync. The request, rows, capture, target, build-from-hand, active and follow
        // payloads around it are server-bound with static handle methods.
        r.playToClient(BuilderSyncS2C.TYPE,  BuilderSyncS2C.STREAM_CODEC,IVPayloads::onBuilderSync);
        r.playToServer(BuilderSetRowsC2S.TYPE, BuilderSetRowsC2S.STREAM_CODEC, BuilderSetRowsC2S::handle);
        r.playToServer(BuilderCaptureC2S.TYPE, BuilderCaptureC2S.STREAM_CODEC, BuilderCaptureC2S::handle);
        // Setting the target from the player's look and building from the held item are separate
        // server-bound payloads, each bound to the handle method of its own class.
        r.playToServer(BuilderSetTargetFromLookC2S.TYPE,BuilderSetTargetFromLookC2S.STREAM_CODEC, BuilderSetTargetFromLookC2S::handle);
        r.playToServer(BuilderBuildFromHandC2S.TYPE,BuilderBuildFromHandC2S.STREAM_CODEC, BuilderBuildFromHandC2S::handle);
        // The active and follow toggles carry no special handler shape; like the rest of the
        // builder commands they dispatch to the payload class's handle method.
        r.playToServer(BuilderToggleActiveC2S.TYPE,BuilderToggleActiveC2S.STREAM_CODEC, BuilderToggleActiveC2S::handle);
        r.playToServer(BuilderToggleFollowC2S.TYPE,BuilderToggleFollowC2S.STREAM_CODEC, BuilderToggleFollowC2S::handle);

        // ═══════════════════════════════════════════════════════════════════════════
        // GENERIC FARMER WORKER PACKETS
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToServer(FarmerRequestSyncC2S.TYPE, FarmerRequestSyncC2S.STREAM_CODEC, FarmerRequestSyncC2S::handle);
        // Farmer sync is the only client-bound type in the farmer worker group. It reaches
        // IVPayloadsClient.handleFarmerSync through the dist-guarded onFarmerSync wrapper.
        r.playToClient(FarmerSyncS2C.TYPE, FarmerSyncS2C.STREAM_CODEC, IVPayloads::onFarmerSync);
        // The water toggle, field corner and active toggle are server-bound commands. Each payload
        // class carries its own codec and static handler, so nothing in this class has to change
        // when their fields change.
        r.playToServer(FarmerToggleWaterC2S.TYPE, FarmerToggleWaterC2S.STREAM_CODEC, FarmerToggleWaterC2S::handle);
        r.playToServer(FarmerSetFieldCornerC2S.TYPE, FarmerSetFieldCornerC2S.STREAM_CODEC, FarmerSetFieldCornerC2S::handle);
        r.playToServer(FarmerToggleActiveC2S.TYPE, FarmerToggleActiveC2S.STREAM_CODEC, FarmerToggleActiveC2S::handle);
        

        // ═══════════════════════════════════════════════════════════════════════════
        // FARMING SYSTEM PACKETS
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToClient(FarmPlotChunkSnapshotS2C.TYPE,FarmPlotChunkSnapshotS2C.STREAM_CODEC,IVPayloads::onFarmPlotChunkSnapshot);
        // From here the farm payloads use a second handler shape: static handlePacket methods on
        // separate classes in the net.handler package, rather than a handle method on the payload.
        // The registrar accepts both as long as the method takes the payload and an
        // IPayloadContext.
        r.playToServer(FarmRequestSyncC2S.TYPE, FarmRequestSyncC2S.STREAM_CODEC, FarmRequestSyncC2SHandler::handlePacket);
        r.playToServer(FarmScanC2S.TYPE, FarmScanC2S.STREAM_CODEC, FarmScanC2SHandler::handlePacket);
        // The replant toggle and farm upgrade follow the same handler-class pattern as the sync
        // request and scan above.
        r.playToServer(FarmToggleReplantC2S.TYPE, FarmToggleReplantC2S.STREAM_CODEC, FarmToggleReplantC2SHandler::handlePacket);
        r.playToServer(FarmUpgradeC2S.TYPE, FarmUpgradeC2S.STREAM_CODEC, FarmUpgradeC2SHandler::handlePacket);
        // Prison upgrade, guard hire and player admission sit under the farming banner but are
        // registered in the same way, with static handlePacket methods on handler classes.
        r.playToServer(PrisonUpgradeC2S.TYPE, PrisonUpgradeC2S.STREAM_CODEC,PrisonUpgradeC2SHandler::handlePacket);
        r.playToServer(PrisonHireGuardC2S.TYPE, PrisonHireGuardC2S.STREAM_CODEC,PrisonHireGuardC2SHandler::handlePacket);
        r.playToServer(PrisonAdmitPlayerC2S.TYPE, PrisonAdmitPlayerC2S.STREAM_CODEC,PrisonAdmitPlayerC2SHandler::handlePacket);
        // Warrant add, cancel and list request are server-bound and handled by the payload classes
        // themselves. The client-bound list type is registered two lines below.
        r.playToServer(AddPlayerWarrantC2S.TYPE, AddPlayerWarrantC2S.STREAM_CODEC, AddPlayerWarrantC2S::handle);
        r.playToServer(CancelPlayerWarrantC2S.TYPE, CancelPlayerWarrantC2S.STREAM_CODEC, CancelPlayerWarrantC2S::handle);
        r.playToServer(RequestWarrantListC2S.TYPE, RequestWarrantListC2S.STREAM_CODEC, RequestWarrantListC2S::handle);
        // PlayerWarrantListSyncS2C lives in the c2s.prison package, yet playToClient makes it
        // client-bound; the direction comes from the registrar call, not from the package. Its own
        // handle method is called directly, without a dist wrapper in this class.
        r.playToClient(PlayerWarrantListSyncS2C.TYPE, PlayerWarrantListSyncS2C.STREAM_CODEC, PlayerWarrantListSyncS2C::handle);
        // Prison transfer is a server-bound payload handled by its own class.
        r.playToServer(PrisonTransferC2S.TYPE, PrisonTransferC2S.STREAM_CODEC, PrisonTransferC2S::handle);
        
        // ═══════════════════════════════════════════════════════════════════════════
        // GENERIC CITY EXPANSION PURCHASE PACKETS
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToServer(CityExpansionPurchaseC2S.TYPE,CityExpansionPurchaseC2S.STREAM_CODEC, CityExpansionPurchaseC2SHandler::handlePacket);
        // The chunk lease is handled by the payload's own handle method. The expansion purchase on
        // the line above and the chunk purchase on the next line go to handlePacket on handler
        // classes instead.
        r.playToServer(ChunkLeaseC2S.TYPE, ChunkLeaseC2S.STREAM_CODEC, ChunkLeaseC2S::handle);
        r.playToServer(ChunkPurchaseC2S.TYPE, ChunkPurchaseC2S.STREAM_CODEC, ChunkPurchaseC2SHandler::handlePacket);
        // Farm sync is client-bound and passes through the dist-guarded onFarmSync. The
        // available-farmers request and hire payloads that follow are server-bound.
        r.playToClient(FarmSyncS2C.TYPE, FarmSyncS2C.STREAM_CODEC, IVPayloads::onFarmSync);
        // Requesting the list of farmers available for hire is server-bound. Its client-bound list
        // type, FarmAvailableFarmersS2C, is registered two lines down.
        r.playToServer(FarmRequestAvailableFarmersC2S.TYPE,FarmRequestAvailableFarmersC2S.STREAM_CODEC,FarmRequestAvailableFarmersC2SHandler::handlePacket);
        r.playToServer(FarmHireC2S.TYPE,FarmHireC2S.STREAM_CODEC, FarmHireC2SHandler::handlePacket);
        // The available-farmers list reaches IVPayloadsClient only through onFarmAvailableFarmers,
        // which does nothing unless the distribution is the client.
        r.playToClient(FarmAvailableFarmersS2C.TYPE,FarmAvailableFarmersS2C.STREAM_CODEC, IVPayloads::onFarmAvailableFarmers);
        // Worker hire goes through onFarmHireWorkerC2S, which builds a fresh
        // FarmHireWorkerC2SHandler for every packet. Compare FarmHireC2S two lines up, which
        // reaches a static handlePacket method.
        r.playToServer(FarmHireWorkerC2S.TYPE,FarmHireWorkerC2S.STREAM_CODEC, IVPayloads::onFarmHireWorkerC2S);

        // MINER WORKER SYSTEM
        r.playToServer(MinerRequestSyncC2S.TYPE,MinerRequestSyncC2S.STREAM_CODEC, MinerRequestSyncC2S::handle);
        // Miner sync is the one client-bound type of the miner worker group. The other miner
        // payloads in this block are server-bound and handled by their own classes.
        r.playToClient(MinerSyncS2C.TYPE,MinerSyncS2C.STREAM_CODEC, IVPayloads::onMinerSync);
        r.playToServer(MinerDepthAdjustC2S.TYPE,MinerDepthAdjustC2S.STREAM_CODEC, MinerDepthAdjustC2S::handle);
        r.playToServer(MinerToggleC2S.TYPE,MinerToggleC2S.STREAM_CODEC, MinerToggleC2S::handle);
        // Setting the miner's start point has two payloads: one from where the player looks and
        // one from the player's own position. They have separate types, codecs and handlers.
        r.playToServer(MinerSetStartFromLookC2S.TYPE,MinerSetStartFromLookC2S.STREAM_CODEC, MinerSetStartFromLookC2S::handle);
        r.playToServer(MinerSetStartFromPlayerPosC2S.TYPE,MinerSetStartFromPlayerPosC2S.STREAM_CODEC, MinerSetStartFromPlayerPosC2S::handle);
        r.playToServer(MinerSetDirectionLookC2S.TYPE,MinerSetDirectionLookC2S.STREAM_CODEC, MinerSetDirectionLookC2S::handle);
        // The ladder face cycle, pallet area, drill vehicle assignment and drill work area are
        // further server-bound miner settings, each dispatched to its payload class's handle
        // method.
        r.playToServer(MinerCycleLadderFaceC2S.TYPE,MinerCycleLadderFaceC2S.STREAM_CODEC, MinerCycleLadderFaceC2S::handle);
        r.playToServer(MinerSetPalletAreaC2S.TYPE,MinerSetPalletAreaC2S.STREAM_CODEC, MinerSetPalletAreaC2S::handle);
        r.playToServer(MinerAssignDrillVehicleC2S.TYPE,MinerAssignDrillVehicleC2S.STREAM_CODEC, MinerAssignDrillVehicleC2S::handle);
        r.playToServer(MinerSetDrillWorkAreaC2S.TYPE,MinerSetDrillWorkAreaC2S.STREAM_CODEC, MinerSetDrillWorkAreaC2S::handle);
        // The miner unload toggle comes from the minerunload package but is registered in the
        // miner block, with the same self-handled shape.
        r.playToServer(MinerUnloadToggleC2S.TYPE, MinerUnloadToggleC2S.STREAM_CODEC, MinerUnloadToggleC2S::handle);

        // MINE HIRING & PALLET PACKETS
        r.playToServer(MineHireWorkerC2S.TYPE,MineHireWorkerC2S.STREAM_CODEC, IVPayloads::onMineHireWorkerC2S);
        // The mine's pallet area and pallet work start use handlePacket on handler classes.
        // MinerSetPalletAreaC2S above is a separate payload that its own class handles.
        r.playToServer(MineSetPalletAreaC2S.TYPE, MineSetPalletAreaC2S.STREAM_CODEC, MineSetPalletAreaC2SHandler::handlePacket);
        r.playToServer(MineStartPalletWorkC2S.TYPE, MineStartPalletWorkC2S.STREAM_CODEC, MineStartPalletWorkC2SHandler::handlePacket);

        // Transporter route editing: amount, add, delete, delete by index and move are
        // server-bound commands handled by the payload classes.
        r.playToServer(TransporterAmountC2S.TYPE, TransporterAmountC2S.STREAM_CODEC, TransporterAmountC2S::handle);
        r.playToServer(TransporterAddRouteC2S.TYPE, TransporterAddRouteC2S.STREAM_CODEC, TransporterAddRouteC2S::handle);
        r.playToServer(TransporterDeleteRouteC2S.TYPE, TransporterDeleteRouteC2S.STREAM_CODEC, TransporterDeleteRouteC2S::handle);
        r.playToServer(TransporterDeleteIndexC2S.TYPE, TransporterDeleteIndexC2S.STREAM_CODEC, TransporterDeleteIndexC2S::handle);
        r.playToServer(TransporterMoveRouteC2S.TYPE, TransporterMoveRouteC2S.STREAM_CODEC, TransporterMoveRouteC2S::handle);

        // Sync request, overlay request, config open, index toggle, warehouse assignment, active
        // toggle and station route are further server-bound transporter payloads with the same
        // shape.
        r.playToServer(TransporterRequestSyncC2S.TYPE, TransporterRequestSyncC2S.STREAM_CODEC, TransporterRequestSyncC2S::handle);
        r.playToServer(TransporterOverlayRequestC2S.TYPE, TransporterOverlayRequestC2S.STREAM_CODEC, TransporterOverlayRequestC2S::handle);
        r.playToServer(OpenTransporterConfigC2S.TYPE, OpenTransporterConfigC2S.STREAM_CODEC, OpenTransporterConfigC2S::handle);
        r.playToServer(TransporterToggleIndexC2S.TYPE, TransporterToggleIndexC2S.STREAM_CODEC, TransporterToggleIndexC2S::handle);
        r.playToServer(TransporterAssignWarehouseC2S.TYPE,TransporterAssignWarehouseC2S.STREAM_CODEC,TransporterAssignWarehouseC2S::handle);
        r.playToServer(TransporterToggleActiveC2S.TYPE, TransporterToggleActiveC2S.STREAM_CODEC, TransporterToggleActiveC2S::handle);
        r.playToServer(TransporterStationRouteC2S.TYPE, TransporterStationRouteC2S.STREAM_CODEC, TransporterStationRouteC2S::handle);

        // Of the three client-bound transporter types, only TransporterRoutesS2C is bound directly
        // to its own handle method. Overlay and sync go through dist-guarded wrappers.
        r.playToClient(TransporterRoutesS2C.TYPE, TransporterRoutesS2C.STREAM_CODEC, TransporterRoutesS2C::handle);
        r.playToClient(TransporterOverlayS2C.TYPE, TransporterOverlayS2C.STREAM_CODEC, IVPayloads::onTransporterOverlay);
        // TransporterSyncS2C reaches IVPayloadsClient.handleTransporterSync via onTransporterSync.
        r.playToClient(TransporterSyncS2C.TYPE, TransporterSyncS2C.STREAM_CODEC, IVPayloads::onTransporterSync);

        // BARRACKS SYSTEM
        r.playToServer(BarracksBuyC2S.TYPE, BarracksBuyC2S.STREAM_CODEC, BarracksBuyC2S::handle);
        // Barracks purchase, queue cancel and sync request are server-bound and handled by their
        // payload classes.
        r.playToServer(BarracksQueueCancelC2S.TYPE, BarracksQueueCancelC2S.STREAM_CODEC, BarracksQueueCancelC2S::handle);
        r.playToServer(BarracksRequestSyncC2S.TYPE, BarracksRequestSyncC2S.STREAM_CODEC, BarracksRequestSyncC2S::handle);
        // Barracks sync and the soldier list are the client-bound barracks types. Both pass
        // through wrappers that check the distribution before calling IVPayloadsClient.
        r.playToClient(BarracksSyncS2C.TYPE, BarracksSyncS2C.STREAM_CODEC, IVPayloads::onBarracksSync);
        r.playToClient(BarracksSoldiersS2C.TYPE, BarracksSoldiersS2C.STREAM_CODEC, IVPayloads::onBarracksSoldiers);
        // Upgrade, desired level and barracks open complete the server-bound barracks commands.
        r.playToServer(BarracksUpgradeC2S.TYPE, BarracksUpgradeC2S.STREAM_CODEC, BarracksUpgradeC2S::handle);
        r.playToServer(BarracksSetDesiredLevelC2S.TYPE, BarracksSetDesiredLevelC2S.STREAM_CODEC, BarracksSetDesiredLevelC2S::handle);
        r.playToServer(OpenBarracksC2S.TYPE, OpenBarracksC2S.STREAM_CODEC, OpenBarracksC2S::handle);

        // SOLDIER MENU SYSTEM
        r.playToServer(SoldierSetFormationC2S.TYPE, SoldierSetFormationC2S.STREAM_CODEC, SoldierSetFormationC2S::handle);
        // Citizen training, formation and sleep commands are server-bound and self-handled, as is
        // the soldier formation payload just above.
        r.playToServer(BarracksTrainCitizenC2S.TYPE, BarracksTrainCitizenC2S.STREAM_CODEC, BarracksTrainCitizenC2S::handle);
        r.playToServer(BarracksFormationC2S.TYPE, BarracksFormationC2S.STREAM_CODEC, BarracksFormationC2S::handle);
        r.playToServer(BarracksSleepC2S.TYPE, BarracksSleepC2S.STREAM_CODEC, BarracksSleepC2S::handle);


        // ═══════════════════════════════════════════════════════════════════════════
        // LUMBERJACK WORKER PACKETS
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToServer(LumberjackRequestSyncC2S.TYPE, LumberjackRequestSyncC2S.STREAM_CODEC, LumberjackRequestSyncC2S::handle);
        // Lumberjack sync is the single client-bound type in the lumberjack worker group. The
        // replant, field corner and active toggles are server-bound.
        r.playToClient(LumberjackSyncS2C.TYPE, LumberjackSyncS2C.STREAM_CODEC, IVPayloads::onLumberjackSync);
        r.playToServer(LumberjackToggleReplantC2S.TYPE, LumberjackToggleReplantC2S.STREAM_CODEC, LumberjackToggleReplantC2S::handle);
        r.playToServer(LumberjackSetFieldCornerC2S.TYPE, LumberjackSetFieldCornerC2S.STREAM_CODEC, LumberjackSetFieldCornerC2S::handle);
        r.playToServer(LumberjackToggleActiveC2S.TYPE, LumberjackToggleActiveC2S.STREAM_CODEC, LumberjackToggleActiveC2S::handle);

        // LUMBERJACK_HUT
        r.playToServer(LumberjackHutRequestSyncC2S.TYPE, LumberjackHutRequestSyncC2S.STREAM_CODEC, LumberjackHutRequestSyncC2SHandler::handlePacket);
        // Hut scan, replant toggle and upgrade are server-bound and use static handlePacket
        // methods on handler classes, as does the hut sync request above them.
        r.playToServer(LumberjackHutScanC2S.TYPE, LumberjackHutScanC2S.STREAM_CODEC, LumberjackHutScanC2SHandler::handlePacket);
        r.playToServer(LumberjackHutToggleReplantC2S.TYPE, LumberjackHutToggleReplantC2S.STREAM_CODEC, LumberjackHutToggleReplantC2SHandler::handlePacket);
        r.playToServer(LumberjackHutUpgradeC2S.TYPE, LumberjackHutUpgradeC2S.STREAM_CODEC, LumberjackHutUpgradeC2SHandler::handlePacket);
        // Hut sync is client-bound and forwarded by onLumberjackHutSync only on the client
        // distribution.
        r.playToClient(LumberjackHutSyncS2C.TYPE, LumberjackHutSyncS2C.STREAM_CODEC, IVPayloads::onLumberjackHutSync);
        // Lumberjack worker hire is routed through onLumberjackHireWorkerC2S, which creates one
        // handler object per received packet.
        r.playToServer(LumberjackHireWorkerC2S.TYPE, LumberjackHireWorkerC2S.STREAM_CODEC, IVPayloads::onLumberjackHireWorkerC2S);
        // The available-lumberjacks request and hut hire are server-bound; the matching
        // client-bound list type is bound two lines below.
        r.playToServer(LumberjackHutRequestAvailableLumberjacksC2S.TYPE, LumberjackHutRequestAvailableLumberjacksC2S.STREAM_CODEC, LumberjackHutRequestAvailableLumberjacksC2SHandler::handlePacket);
        r.playToServer(LumberjackHutHireC2S.TYPE, LumberjackHutHireC2S.STREAM_CODEC, LumberjackHutHireC2SHandler::handlePacket);
        // The available-lumberjacks list reaches the client code via
        // onLumberjackHutAvailableLumberjacks.
        r.playToClient(LumberjackHutAvailableLumberjacksS2C.TYPE, LumberjackHutAvailableLumberjacksS2C.STREAM_CODEC, IVPayloads::onLumberjackHutAvailableLumberjacks);


        // MINE
        r.playToServer(MineRequestSyncC2S.TYPE, MineRequestSyncC2S.STREAM_CODEC, MineRequestSyncC2SHandler::handlePacket);
        // Mine scan and depth change are server-bound handlePacket handlers, like the mine sync
        // request above.
        r.playToServer(MineScanC2S.TYPE, MineScanC2S.STREAM_CODEC, MineScanC2SHandler::handlePacket);
        r.playToServer(MineSetDepthC2S.TYPE, MineSetDepthC2S.STREAM_CODEC, MineSetDepthC2SHandler::handlePacket);

        // Mine upgrade is server-bound. Mine sync on the next line is its client-bound companion
        // and passes through onMineSync.
        r.playToServer(MineUpgradeC2S.TYPE, MineUpgradeC2S.STREAM_CODEC, MineUpgradeC2SHandler::handlePacket);
        r.playToClient(MineSyncS2C.TYPE, MineSyncS2C.STREAM_CODEC, IVPayloads::onMineSync);

        // Requesting the list of available miners and hiring one are server-bound.
        // MineAvailableMinersS2C is registered right after as the client-bound list type.
        r.playToServer(MineRequestAvailableMinersC2S.TYPE, MineRequestAvailableMinersC2S.STREAM_CODEC, MineRequestAvailableMinersC2SHandler::handlePacket);
        r.playToServer(MineHireC2S.TYPE, MineHireC2S.STREAM_CODEC, MineHireC2SHandler::handlePacket);
        r.playToClient(MineAvailableMinersS2C.TYPE, MineAvailableMinersS2C.STREAM_CODEC, IVPayloads::onMineAvailableMiners);

        // Assigning and recalling a miner and upgrading the shaft complete the server-bound mine
        // commands, all handled by handler classes.
        r.playToServer(MineAssignMinerC2S.TYPE, MineAssignMinerC2S.STREAM_CODEC, MineAssignMinerC2SHandler::handlePacket);
        r.playToServer(MineRecallMinerC2S.TYPE, MineRecallMinerC2S.STREAM_CODEC, MineRecallMinerC2SHandler::handlePacket);
        r.playToServer(MineShaftUpgradeC2S.TYPE, MineShaftUpgradeC2S.STREAM_CODEC, MineShaftUpgradeC2SHandler::handlePacket);

        // BUILDERS_HUT
        r.playToServer(BuildersHutRequestSyncC2S.TYPE, BuildersHutRequestSyncC2S.STREAM_CODEC, BuildersHutRequestSyncC2SHandler::handlePacket);
        // Builders hut upgrade is server-bound and handled by BuildersHutUpgradeC2SHandler. Hut
        // sync on the next line is client-bound and wrapped by onBuildersHutSync.
        r.playToServer(BuildersHutUpgradeC2S.TYPE, BuildersHutUpgradeC2S.STREAM_CODEC, BuildersHutUpgradeC2SHandler::handlePacket);
        r.playToClient(BuildersHutSyncS2C.TYPE, BuildersHutSyncS2C.STREAM_CODEC, IVPayloads::onBuildersHutSync);
        // Material add, remove and priority change are server-bound. MaterialPriorityUpdateS2C,
        // bound after them, is the client-bound type for priority changes.
        r.playToServer(AddMaterialC2S.TYPE, AddMaterialC2S.STREAM_CODEC, AddMaterialC2SHandler::handlePacket);
        r.playToServer(RemoveMaterialC2S.TYPE, RemoveMaterialC2S.STREAM_CODEC, RemoveMaterialC2SHandler::handlePacket);
        r.playToServer(UpdateMaterialPriorityC2S.TYPE, UpdateMaterialPriorityC2S.STREAM_CODEC, UpdateMaterialPriorityC2SHandler::handlePacket);
        r.playToClient(MaterialPriorityUpdateS2C.TYPE, MaterialPriorityUpdateS2C.STREAM_CODEC, IVPayloads::onMaterialPriorityUpdate);
        // Builder worker hire goes through onBuilderHireWorkerC2S, which builds a new
        // BuilderHireWorkerC2SHandler per packet.
        r.playToServer(BuilderHireWorkerC2S.TYPE, BuilderHireWorkerC2S.STREAM_CODEC, IVPayloads::onBuilderHireWorkerC2S);
        // Project cancel and builder-to-project assignment finish the builders hut group, both via
        // static handlePacket methods.
        r.playToServer(CancelProjectC2S.TYPE, CancelProjectC2S.STREAM_CODEC, CancelProjectC2SHandler::handlePacket);
        r.playToServer(AssignBuilderToProjectC2S.TYPE, AssignBuilderToProjectC2S.STREAM_CODEC, AssignBuilderToProjectC2SHandler::handlePacket);

        // RANCHER_BLOCK
        r.playToServer(RancherBlockRequestSyncC2S.TYPE, RancherBlockRequestSyncC2S.STREAM_CODEC, RancherBlockRequestSyncC2SHandler::handlePacket);
        // Rancher block upgrade is server-bound. Rancher block sync on the next line is
        // client-bound through onRancherBlockSync.
        r.playToServer(RancherBlockUpgradeC2S.TYPE, RancherBlockUpgradeC2S.STREAM_CODEC, RancherBlockUpgradeC2SHandler::handlePacket);
        r.playToClient(RancherBlockSyncS2C.TYPE, RancherBlockSyncS2C.STREAM_CODEC, IVPayloads::onRancherBlockSync);
        // Scan, available-ranchers request, hire and pen configuration are server-bound commands
        // on handler classes.
        r.playToServer(RancherBlockScanC2S.TYPE, RancherBlockScanC2S.STREAM_CODEC, RancherBlockScanC2SHandler::handlePacket);
        r.playToServer(RancherBlockRequestAvailableRanchersC2S.TYPE, RancherBlockRequestAvailableRanchersC2S.STREAM_CODEC, RancherBlockRequestAvailableRanchersC2SHandler::handlePacket);
        r.playToServer(RancherBlockHireC2S.TYPE, RancherBlockHireC2S.STREAM_CODEC, RancherBlockHireC2SHandler::handlePacket);
        r.playToServer(RancherBlockPenConfigC2S.TYPE, RancherBlockPenConfigC2S.STREAM_CODEC, RancherBlockPenConfigC2SHandler::handlePacket);
        // The available-ranchers list is the second client-bound rancher block type, forwarded by
        // onRancherBlockAvailableRanchers.
        r.playToClient(RancherBlockAvailableRanchersS2C.TYPE, RancherBlockAvailableRanchersS2C.STREAM_CODEC, IVPayloads::onRancherBlockAvailableRanchers);
        // Rancher worker hire is routed through onRancherHireWorkerC2S, which constructs a fresh
        // handler for each packet.
        r.playToServer(RancherHireWorkerC2S.TYPE, RancherHireWorkerC2S.STREAM_CODEC, IVPayloads::onRancherHireWorkerC2S);

        // ═══════════════════════════════════════════════════════════════════════════
        // GENERIC RANCHER WORKER PACKETS
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToServer(RancherToggleC2S.TYPE, RancherToggleC2S.STREAM_CODEC, RancherToggleC2S::handle);
        // Rancher scan, breeding toggle and water and food trough toggles are server-bound and
        // self-handled, like the rancher toggle just above.
        r.playToServer(RancherScanC2S.TYPE, RancherScanC2S.STREAM_CODEC, RancherScanC2S::handle);
        r.playToServer(RancherToggleBreedC2S.TYPE, RancherToggleBreedC2S.STREAM_CODEC, RancherToggleBreedC2S::handle);
        r.playToServer(RancherToggleWaterTroughC2S.TYPE, RancherToggleWaterTroughC2S.STREAM_CODEC, RancherToggleWaterTroughC2S::handle);
        r.playToServer(RancherToggleFoodTroughC2S.TYPE, RancherToggleFoodTroughC2S.STREAM_CODEC, RancherToggleFoodTroughC2S::handle);

        // HOME SYSTEM PACKETS
        r.playToServer(VHRequestSyncC2S.TYPE,VHRequestSyncC2S.STREAM_CODEC, VHRequestSyncC2S::handle);
        // Villagers home purchase, assignment, scan and upgrade are server-bound and handled by
        // the payload classes.
        r.playToServer(VHBuyC2S.TYPE,VHBuyC2S.STREAM_CODEC, VHBuyC2S::handle);
        r.playToServer(VHAssignC2S.TYPE,VHAssignC2S.STREAM_CODEC, VHAssignC2S::handle);
        r.playToServer(VHScanC2S.TYPE,VHScanC2S.STREAM_CODEC, VHScanC2S::handle);
        r.playToServer(VillagersHomeUpgradeC2S.TYPE,VillagersHomeUpgradeC2S.STREAM_CODEC, VillagersHomeUpgradeC2S::handle);
        // SetMenuBlockPosS2C is client-bound but bound directly to its own handle method, with no
        // dist wrapper in this class.
        r.playToClient(SetMenuBlockPosS2C.TYPE, SetMenuBlockPosS2C.STREAM_CODEC, SetMenuBlockPosS2C::handle);
        // Home sync and candidate lists are client-bound and forwarded by dist-guarded wrappers.
        r.playToClient(VillagersHomeSyncS2C.TYPE, VillagersHomeSyncS2C.STREAM_CODEC, IVPayloads::onVillagersHomeSync);
        r.playToClient(VillagersHomeCandidatesS2C.TYPE,VillagersHomeCandidatesS2C.STREAM_CODEC, IVPayloads::onVillagersHomeCandidates);

        // WAREHOUSE SYSTEM PACKETS
        r.playToServer(BindWarehouseToLookedTransporterC2S.TYPE, BindWarehouseToLookedTransporterC2S.STREAM_CODEC, BindWarehouseToLookedTransporterC2S::handle);
        // Chest adding from the look target, route adding from the held item, corner setting, scan
        // and select are server-bound warehouse commands.
        r.playToServer(WarehouseAddChestFromLookC2S.TYPE, WarehouseAddChestFromLookC2S.STREAM_CODEC, WarehouseAddChestFromLookC2S::handle);
        r.playToServer(WarehouseAddRouteFromHandC2S.TYPE, WarehouseAddRouteFromHandC2S.STREAM_CODEC, WarehouseAddRouteFromHandC2S::handle);
        r.playToServer(WarehouseSetCornerC2S.TYPE, WarehouseSetCornerC2S.STREAM_CODEC, WarehouseSetCornerC2S::handle);
        r.playToServer(WarehouseScanC2S.TYPE, WarehouseScanC2S.STREAM_CODEC, WarehouseScanC2S::handle);
        r.playToServer(WarehouseSelectC2S.TYPE, WarehouseSelectC2S.STREAM_CODEC, WarehouseSelectC2S::handle);
        // Route tag, route removal, sync request, route deletion, rename and worker assignment
        // continue the server-bound warehouse commands.
        r.playToServer(WarehouseAddRouteTagC2S.TYPE, WarehouseAddRouteTagC2S.STREAM_CODEC, WarehouseAddRouteTagC2S::handle);
        r.playToServer(WarehouseRemoveRouteC2S.TYPE, WarehouseRemoveRouteC2S.STREAM_CODEC, WarehouseRemoveRouteC2S::handle);
        r.playToServer(WarehouseRequestSyncC2S.TYPE, WarehouseRequestSyncC2S.STREAM_CODEC, WarehouseRequestSyncC2S::handle);
        r.playToServer(WarehouseDeleteRouteC2S.TYPE, WarehouseDeleteRouteC2S.STREAM_CODEC, WarehouseDeleteRouteC2S::handle);
        r.playToServer(WarehouseRenameRouteC2S.TYPE, WarehouseRenameRouteC2S.STREAM_CODEC, WarehouseRenameRouteC2S::handle);
        r.playToServer(WarehouseAssignWorkerC2S.TYPE, WarehouseAssignWorkerC2S.STREAM_CODEC, WarehouseAssignWorkerC2S::handle);
        // RouteCreationC2S from the warehouse package is registered among the warehouse commands
        // with the same self-handled shape.
        r.playToServer(RouteCreationC2S.TYPE, RouteCreationC2S.STREAM_CODEC, RouteCreationC2S::handle);
        // Training a transporter or an auto sorter from a warehouse are separate server-bound
        // payloads.
        r.playToServer(WarehouseTrainTransporterC2S.TYPE, WarehouseTrainTransporterC2S.STREAM_CODEC, WarehouseTrainTransporterC2S::handle);
        r.playToServer(WarehouseTrainAutoSorterC2S.TYPE, WarehouseTrainAutoSorterC2S.STREAM_CODEC, WarehouseTrainAutoSorterC2S::handle);
        // Citizens request, upgrade, direct chest add and sorter purchase are the last
        // server-bound warehouse payloads.
        r.playToServer(WarehouseRequestCitizensC2S.TYPE, WarehouseRequestCitizensC2S.STREAM_CODEC, WarehouseRequestCitizensC2S::handle);
        r.playToServer(WarehouseUpgradeC2S.TYPE, WarehouseUpgradeC2S.STREAM_CODEC, WarehouseUpgradeC2S::handle);
        r.playToServer(WarehouseAddChestC2S.TYPE, WarehouseAddChestC2S.STREAM_CODEC, WarehouseAddChestC2S::handle);
        r.playToServer(WarehouseBuySorterC2S.TYPE, WarehouseBuySorterC2S.STREAM_CODEC, WarehouseBuySorterC2S::handle);
        // Warehouse sync and citizen lists are the two client-bound warehouse types, each wrapped
        // by a method that checks the distribution first.
        r.playToClient(WarehouseSyncS2C.TYPE, WarehouseSyncS2C.STREAM_CODEC, IVPayloads::onWarehouseSync);
        r.playToClient(WarehouseCitizensS2C.TYPE, WarehouseCitizensS2C.STREAM_CODEC, IVPayloads::onWarehouseCitizens);

        // ═══════════════════════════════════════════════════════════════════════════
        // WORKER PROFESSION PACKETS (Generic)
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToServer(GenericWorkerTogglePauseC2S.TYPE, GenericWorkerTogglePauseC2S.STREAM_CODEC, GenericWorkerTogglePauseC2S::handle);
        // Worker commands, soldier commands and the soldier sync request are server-bound and
        // self-handled, like the generic pause toggle above.
        r.playToServer(WorkerCommandC2S.TYPE, WorkerCommandC2S.STREAM_CODEC, WorkerCommandC2S::handle);
        r.playToServer(SoldierCommandC2S.TYPE, SoldierCommandC2S.STREAM_CODEC, SoldierCommandC2S::handle);
        r.playToServer(SoldierRequestSyncC2S.TYPE, SoldierRequestSyncC2S.STREAM_CODEC, SoldierRequestSyncC2S::handle);
        // Citizen, soldier and worker sync are client-bound. Unlike most client-bound types here,
        // they call their own static handle methods directly without an IVPayloads wrapper, so any
        // dist check has to sit inside those methods.
        r.playToClient(CitizenSyncS2C.TYPE, CitizenSyncS2C.STREAM_CODEC, CitizenSyncS2C::handle);
        r.playToClient(SoldierSyncS2C.TYPE, SoldierSyncS2C.STREAM_CODEC, SoldierSyncS2C::handle);
        r.playToClient(WorkerSyncS2C.TYPE, WorkerSyncS2C.STREAM_CODEC, WorkerSyncS2C::handle);

        // TOWN HALL SYSTEM
        r.playToServer(TownHallRequestSyncC2S.TYPE, TownHallRequestSyncC2S.STREAM_CODEC,TownHallRequestSyncC2S::handle);
        // Town hall upgrade is server-bound; town hall sync on the next line is client-bound
        // through onTownHallSync.
        r.playToServer(TownHallUpgradeC2S.TYPE, TownHallUpgradeC2S.STREAM_CODEC, TownHallUpgradeC2S::handle);
        r.playToClient(TownHallSyncS2C.TYPE, TownHallSyncS2C.STREAM_CODEC, IVPayloads::onTownHallSync);
        // RESEARCH CENTER SYSTEM
        r.playToServer(ResearchCenterHireScholarC2S.TYPE, ResearchCenterHireScholarC2S.STREAM_CODEC, new ResearchCenterHireScholarC2SHandler()::handle);
        // Adding a scholar is bound the same way. One ResearchCenterAddScholarC2SHandler instance
        // is created here and reused for every packet of this type.
        r.playToServer(ResearchCenterAddScholarC2S.TYPE, ResearchCenterAddScholarC2S.STREAM_CODEC, new ResearchCenterAddScholarC2SHandler()::handle);
        // Nurse promotion belongs to the researchcenter package and is handled by the payload's
        // own static method.
        r.playToServer(PromoteNurseToDoctorC2S.TYPE, PromoteNurseToDoctorC2S.STREAM_CODEC, PromoteNurseToDoctorC2S::handle);
        // Research start also uses a single handler instance created at registration time rather
        // than one per packet.
        r.playToServer(ResearchStartC2S.TYPE, ResearchStartC2S.STREAM_CODEC, new ResearchStartC2SHandler()::handle);
        // Research sync is client-bound and goes straight to ResearchSyncS2CHandler.handle,
        // without a dist check in this class.
        r.playToClient(ResearchSyncS2C.TYPE, ResearchSyncS2C.STREAM_CODEC, ResearchSyncS2CHandler::handle);
        // Sawmill upgrade, worker assignment and lumberjack assignment are server-bound payloads
        // handled by their own classes.
        r.playToServer(SawmillUpgradeC2S.TYPE,  SawmillUpgradeC2S.STREAM_CODEC, SawmillUpgradeC2S::handle);
        r.playToServer(SawmillAssignWorkerC2S.TYPE, SawmillAssignWorkerC2S.STREAM_CODEC, SawmillAssignWorkerC2S::handle);
        r.playToServer(SawmillAssignLumberjackC2S.TYPE, SawmillAssignLumberjackC2S.STREAM_CODEC,
                       SawmillAssignLumberjackC2S::handle);
        // Windmill toggle and upgrade are server-bound and self-handled. The solar array upgrade
        // after them uses a handler class's handlePacket.
        r.playToServer(WindmillToggleC2S.TYPE, WindmillToggleC2S.STREAM_CODEC, WindmillToggleC2S::handle);
        r.playToServer(WindmillUpgradeC2S.TYPE, WindmillUpgradeC2S.STREAM_CODEC, WindmillUpgradeC2S::handle);
        r.playToServer(SolarArrayUpgradeC2S.TYPE, SolarArrayUpgradeC2S.STREAM_CODEC, SolarArrayUpgradeC2SHandler::handlePacket);
        // VOICE CHAT SYSTEM
        r.playToServer(VoiceAudioC2S.TYPE, VoiceAudioC2S.STREAM_CODEC, IVPayloads::onVoiceAudioC2S);
        // NPC audio, text response and text-to-speak are client-bound, and each is forwarded
        // through its own dist-guarded wrapper.
        r.playToClient(NPCAudioS2C.TYPE, NPCAudioS2C.STREAM_CODEC, IVPayloads::onNPCAudio);
        r.playToClient(NPCTextResponseS2C.TYPE, NPCTextResponseS2C.STREAM_CODEC, IVPayloads::onNPCTextResponse);
        r.playToClient(NPCTextToSpeakS2C.TYPE, NPCTextToSpeakS2C.STREAM_CODEC, IVPayloads::onNPCTextToSpeak);
        // Citizen chat is server-bound; onCitizenChatC2S creates a new CitizenChatC2SHandler for
        // every chat packet.
        r.playToServer(CitizenChatC2S.TYPE, CitizenChatC2S.STREAM_CODEC, IVPayloads::onCitizenChatC2S);
        // The follow toggle uses handlePacket and soldier position occupation uses handle, both
        // static methods on handler classes.
        r.playToServer(CitizenFollowToggleC2S.TYPE, CitizenFollowToggleC2S.STREAM_CODEC, CitizenFollowToggleC2SHandler::handlePacket);
        r.playToServer(SoldierOccupyPositionC2S.TYPE, SoldierOccupyPositionC2S.STREAM_CODEC, SoldierOccupyPositionC2SHandler::handle);

        // INTRO SCENE SYSTEM PACKETS
        r.playToServer(IntroSkipC2S.TYPE, IntroSkipC2S.STREAM_CODEC, IntroSkipC2SHandler::handle);
        // Intro scene state is client-bound and forwarded to IntroSceneStateS2CHandler, not to
        // IVPayloadsClient. The intro skip above is server-bound.
        r.playToClient(IntroSceneStateS2C.TYPE, IntroSceneStateS2C.STREAM_CODEC, IVPayloads::onIntroSceneState);
        // Tutorial voice playback is a server-bound request handled by
        // TutorialVoicePlayC2SHandler.handle.
        r.playToServer(TutorialVoicePlayC2S.TYPE, TutorialVoicePlayC2S.STREAM_CODEC, TutorialVoicePlayC2SHandler::handle);

        // OLLAMA CHAT (responses with audio)
        r.playToClient(RequestOllamaChatS2C.TYPE, RequestOllamaChatS2C.STREAM_CODEC, IVPayloads::onRequestOllamaChat);
        // The chat request type above is client-bound and this response type is server-bound, so a
        // request and its reply travel under two different registered types.
        r.playToServer(OllamaResponseWithAudioC2S.TYPE, OllamaResponseWithAudioC2S.STREAM_CODEC, OllamaResponseWithAudioC2SHandler::handle);
        // Player language sync is server-bound and handled by SyncPlayerLanguageC2SHandler.
        r.playToServer(SyncPlayerLanguageC2S.TYPE, SyncPlayerLanguageC2S.STREAM_CODEC, SyncPlayerLanguageC2SHandler::handle);

        // BLUEPRINT SELECTION
        r.playToServer(SelectBlueprintC2S.TYPE, SelectBlueprintC2S.STREAM_CODEC, SelectBlueprintC2SHandler::handlePacket);

        // VISION CHAT
        r.playToServer(VisionChatC2S.TYPE, VisionChatC2S.STREAM_CODEC, VisionChatC2SHandler::handlePacket);
        // Vision chat is server-bound via handlePacket. RequestScreenshotS2C is client-bound and
        // forwarded by onRequestScreenshot.
        r.playToClient(RequestScreenshotS2C.TYPE, RequestScreenshotS2C.STREAM_CODEC, IVPayloads::onRequestScreenshot);

        // CHAT BUBBLES
        r.playToClient(ChatBubbleS2C.TYPE, ChatBubbleS2C.STREAM_CODEC, IVPayloads::onChatBubble);

        // MUSHROOM CLOUD ANIMATION
        r.playToClient(MushroomCloudS2C.TYPE, MushroomCloudS2C.STREAM_CODEC, IVPayloads::onMushroomCloud);

        // IMAGE GENERATION
        r.playToServer(ImageGenC2S.TYPE, ImageGenC2S.STREAM_CODEC, ImageGenC2SHandler::handlePacket);
        // The image generation request to the client and the generation result are separate
        // client-bound types, both wrapped by dist-guarded methods. ImageGenC2S above is the
        // server-bound counterpart.
        r.playToClient(RequestImageGenS2C.TYPE, RequestImageGenS2C.STREAM_CODEC, IVPayloads::onRequestImageGen);
        r.playToClient(ImageGenResultS2C.TYPE, ImageGenResultS2C.STREAM_CODEC, IVPayloads::onImageGenResult);
        // Artist paint start is client-bound; the paint assignment on the next line is
        // server-bound and handled by ArtistPaintAssignC2SHandler.
        r.playToClient(ArtistPaintStartS2C.TYPE, ArtistPaintStartS2C.STREAM_CODEC, IVPayloads::onArtistPaintStart);
        r.playToServer(ArtistPaintAssignC2S.TYPE, ArtistPaintAssignC2S.STREAM_CODEC, ArtistPaintAssignC2SHandler::handle);

        // COUNTRY CHUNK SYSTEM
        r.playToServer(PurchaseChunkC2S.TYPE, PurchaseChunkC2S.CODEC, PurchaseChunkC2S::handle);
        // The country chunk group passes each payload's CODEC field as the stream codec, where
        // most other groups name it STREAM_CODEC. The registrar only receives the codec object,
        // whatever the field is called.
        r.playToClient(OpenCountrySellerScreenS2C.TYPE, OpenCountrySellerScreenS2C.CODEC, IVPayloads::onOpenCountrySellerScreen);
        // Chunk ownership sync is client-bound and forwarded by onSyncChunkOwnership on the client
        // distribution.
        r.playToClient(SyncChunkOwnershipS2C.TYPE, SyncChunkOwnershipS2C.CODEC, IVPayloads::onSyncChunkOwnership);

        // VILLAGE CENTERS
        r.playToClient(SyncVillageCentersS2C.TYPE, SyncVillageCentersS2C.CODEC, IVPayloads::onSyncVillageCenters);

        // DIPLOMACY & REPUTATION SYSTEM
        r.playToClient(ReputationSyncS2C.TYPE, ReputationSyncS2C.CODEC, IVPayloads::onReputationSync);
        // Diplomacy and alliance sync go through DiplomacySyncHandler, while reputation sync above
        // goes through IVPayloadsClient. All three wrappers check the distribution first.
        r.playToClient(DiplomacySyncS2C.TYPE, DiplomacySyncS2C.CODEC, IVPayloads::onDiplomacySync);
        r.playToClient(AllianceSyncS2C.TYPE, AllianceSyncS2C.CODEC, IVPayloads::onAllianceSync);

        // PLAYER BALANCE SYSTEM
        r.playToClient(PlayerBalanceSyncS2C.TYPE, PlayerBalanceSyncS2C.STREAM_CODEC, IVPayloads::onPlayerBalanceSync);

        // BANK OVERVIEW SYSTEM
        r.playToServer(RequestBankOverviewC2S.TYPE, RequestBankOverviewC2S.STREAM_CODEC, RequestBankOverviewC2S::handle);
        // BankOverviewSyncS2C is client-bound and bound directly to its own handle method. It is
        // registered next to the server-bound overview request.
        r.playToClient(BankOverviewSyncS2C.TYPE, BankOverviewSyncS2C.STREAM_CODEC, BankOverviewSyncS2C::handle);

        // CONSTRUCTION PROGRESS
        r.playToClient(ConstructionSiteS2C.TYPE, ConstructionSiteS2C.STREAM_CODEC, ConstructionSiteS2CHandler::handle);

        // BUILD PREVIEW
        r.playToClient(ShowBuildPreviewS2C.TYPE, ShowBuildPreviewS2C.STREAM_CODEC, IVPayloads::onShowBuildPreview);

        // PLAYER BUILD SYSTEM
        r.playToServer(ActivatePlayerBuildC2S.TYPE, ActivatePlayerBuildC2S.STREAM_CODEC, ActivatePlayerBuildC2SHandler::handle);
        // Player build activation, cancellation and opacity toggle are server-bound, each with a
        // static handle method on its own handler class.
        r.playToServer(CancelPlayerBuildC2S.TYPE, CancelPlayerBuildC2S.STREAM_CODEC, CancelPlayerBuildC2SHandler::handle);
        r.playToServer(TogglePlayerBuildOpacityC2S.TYPE, TogglePlayerBuildOpacityC2S.STREAM_CODEC, TogglePlayerBuildOpacityC2SHandler::handle);
        // Player build sync is client-bound and goes straight to SyncPlayerBuildsS2CHandler.handle
        // with no dist wrapper here.
        r.playToClient(SyncPlayerBuildsS2C.TYPE, SyncPlayerBuildsS2C.STREAM_CODEC, SyncPlayerBuildsS2CHandler::handle);

        // ═══════════════════════════════════════════════════════════════════════════
        // ECONOMY SYSTEM - PHASE 2 (Tax Office, Hero Hall, Stock Exchange, Postman)
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering ECONOMY SYSTEM - PHASE 2 packets (Tax Office, Hero Hall, Hero Mansion, Stock Exchange, Postman)");

        // Tax Office Packets
        r.playToServer(TaxOfficeRequestSyncC2S.TYPE, TaxOfficeRequestSyncC2S.CODEC,  TaxOfficeRequestSyncC2S::handle);
        // Tax adjustment is server-bound. Tax office sync on the next line is client-bound through
        // onTaxOfficeSyncData; both use CODEC fields.
        r.playToServer(TaxOfficeAdjustTaxC2S.TYPE, TaxOfficeAdjustTaxC2S.CODEC, TaxOfficeAdjustTaxC2S::handle);
        r.playToClient(TaxOfficeSyncDataS2C.TYPE, TaxOfficeSyncDataS2C.CODEC, IVPayloads::onTaxOfficeSyncData);

        // Hero Hall Packets
        r.playToServer(HeroHallRequestSyncC2S.TYPE, HeroHallRequestSyncC2S.CODEC, HeroHallRequestSyncC2S::handle);
        // Hero recruitment is server-bound. Hero hall sync is client-bound and wrapped by
        // onHeroHallSyncData.
        r.playToServer(HeroHallRecruitC2S.TYPE, HeroHallRecruitC2S.CODEC, HeroHallRecruitC2S::handle);
        r.playToClient(HeroHallSyncDataS2C.TYPE, HeroHallSyncDataS2C.CODEC, IVPayloads::onHeroHallSyncData);

        // Hero Mansion Packets
        r.playToServer(HeroMansionRequestSyncC2S.TYPE, HeroMansionRequestSyncC2S.CODEC, HeroMansionRequestSyncC2S::handle);
        // Hero healing is server-bound. Mansion sync on the next line is client-bound but bound
        // directly to its own handle method.
        r.playToServer(HeroMansionHealC2S.TYPE, HeroMansionHealC2S.CODEC, HeroMansionHealC2S::handle);
        r.playToClient(HeroMansionSyncDataS2C.TYPE, HeroMansionSyncDataS2C.CODEC, HeroMansionSyncDataS2C::handle);
        // Hero specialization and upgrade are server-bound and self-handled, using CODEC fields
        // like the rest of this economy group.
        r.playToServer(HeroSpecializeC2S.TYPE, HeroSpecializeC2S.CODEC, HeroSpecializeC2S::handle);
        r.playToServer(HeroUpgradeC2S.TYPE, HeroUpgradeC2S.CODEC, HeroUpgradeC2S::handle);

        // ═══════════════════════════════════════════════════════════════════════════
        // HERO EQUIPMENT SYSTEM - PHASE 7 (Equipment, Gems)
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering HERO EQUIPMENT SYSTEM - PHASE 7 packets");
        // Equipping and unequipping hero items and socketing gems are server-bound. The equipment
        // sync type is client-bound and calls its own handle method directly.
        r.playToServer(EquipHeroItemC2S.TYPE, EquipHeroItemC2S.STREAM_CODEC, EquipHeroItemC2S::handle);
        r.playToServer(UnequipHeroItemC2S.TYPE, UnequipHeroItemC2S.STREAM_CODEC, UnequipHeroItemC2S::handle);
        r.playToServer(SocketGemC2S.TYPE, SocketGemC2S.STREAM_CODEC, SocketGemC2S::handle);
        r.playToClient(HeroEquipmentSyncS2C.TYPE, HeroEquipmentSyncS2C.STREAM_CODEC, HeroEquipmentSyncS2C::handle);
        // Written only if all four hero equipment registrations above returned normally.
        LOGGER.info("✅ HERO EQUIPMENT SYSTEM - PHASE 7 packets registered successfully!");

        // Stock Exchange Packets
        r.playToServer(StockExchangeRequestSyncC2S.TYPE, StockExchangeRequestSyncC2S.CODEC, StockExchangeRequestSyncC2S::handle);
        // Trades, limit order placement and limit order cancellation are server-bound stock
        // exchange commands, following the sync request.
        r.playToServer(StockExchangeTradeC2S.TYPE, StockExchangeTradeC2S.CODEC, StockExchangeTradeC2S::handle);
        r.playToServer(StockExchangePlaceLimitOrderC2S.TYPE, StockExchangePlaceLimitOrderC2S.CODEC, StockExchangePlaceLimitOrderC2S::handle);
        r.playToServer(StockExchangeCancelLimitOrderC2S.TYPE, StockExchangeCancelLimitOrderC2S.CODEC, StockExchangeCancelLimitOrderC2S::handle);
        // Stock exchange sync is client-bound and reaches IVPayloadsClient through
        // onStockExchangeSyncData.
        r.playToClient(StockExchangeSyncDataS2C.TYPE, StockExchangeSyncDataS2C.CODEC, IVPayloads::onStockExchangeSyncData);

        // City Stock Packets
        r.playToServer(CreateCityStockC2S.TYPE, CreateCityStockC2S.CODEC, CreateCityStockC2S::handle);
        // City news posting and whitepaper updates are server-bound, registered after city stock
        // creation.
        r.playToServer(PostCityNewsC2S.TYPE, PostCityNewsC2S.CODEC, PostCityNewsC2S::handle);
        r.playToServer(UpdateCityStockWhitepaperC2S.TYPE, UpdateCityStockWhitepaperC2S.CODEC, UpdateCityStockWhitepaperC2S::handle);

        // Postman Packets
        r.playToServer(PostmanRequestSyncC2S.TYPE, PostmanRequestSyncC2S.CODEC, PostmanRequestSyncC2S::handle);
        // Postman sync is client-bound and bound directly to its own handle method, with the sync
        // request on the line above.
        r.playToClient(PostmanSyncDataS2C.TYPE, PostmanSyncDataS2C.CODEC, PostmanSyncDataS2C::handle);

        // Reached only if every registration since the phase 2 start log returned without
        // throwing, including the hero equipment calls nested between them.
        LOGGER.info("✅ ECONOMY SYSTEM - PHASE 2 packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // ECONOMY SYSTEM - PHASE 3 (MARKETPLACE)
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering ECONOMY SYSTEM - PHASE 3 packets (Marketplace)");
        // The marketplace sync request is server-bound; the sync data on the next line is
        // client-bound through a wrapper.
        r.playToServer(MarketplaceRequestSyncC2S.TYPE, MarketplaceRequestSyncC2S.CODEC, MarketplaceRequestSyncC2S::handle);
        r.playToClient(MarketplaceSyncDataS2C.TYPE, MarketplaceSyncDataS2C.CODEC, IVPayloads::onMarketplaceSyncData);
        // The tier sync type is client-bound but handled directly by its own class, unlike the
        // marketplace sync data above it.
        r.playToClient(MarketplaceTierSyncS2C.TYPE, MarketplaceTierSyncS2C.CODEC, MarketplaceTierSyncS2C::handle);
        // Listing creation, purchase and removal are server-bound marketplace commands, each
        // handled by its own payload class.
        r.playToServer(MarketplaceCreateListingC2S.TYPE, MarketplaceCreateListingC2S.CODEC, MarketplaceCreateListingC2S::handle);
        r.playToServer(MarketplacePurchaseC2S.TYPE, MarketplacePurchaseC2S.CODEC, MarketplacePurchaseC2S::handle);
        r.playToServer(MarketplaceRemoveListingC2S.TYPE, MarketplaceRemoveListingC2S.CODEC, MarketplaceRemoveListingC2S::handle);
        LOGGER.info("✅ ECONOMY SYSTEM - PHASE 3 packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // ECONOMY SYSTEM - PHASE 5 (ADVANCED MARKETPLACE)
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering ECONOMY SYSTEM - PHASE 5 packets (Advanced Marketplace)");
        // The own-listings request is server-bound. The own-listings sync on the next line is
        // client-bound through onMarketplaceMyListingsSync.
        r.playToServer(MarketplaceRequestMyListingsC2S.TYPE, MarketplaceRequestMyListingsC2S.CODEC, MarketplaceRequestMyListingsC2S::handle);
        r.playToClient(MarketplaceMyListingsSyncS2C.TYPE, MarketplaceMyListingsSyncS2C.CODEC, IVPayloads::onMarketplaceMyListingsSync);
        // The transaction history request and its client-bound sync type are registered as a pair.
        r.playToServer(MarketplaceRequestTransactionHistoryC2S.TYPE, MarketplaceRequestTransactionHistoryC2S.CODEC, MarketplaceRequestTransactionHistoryC2S::handle);
        r.playToClient(MarketplaceTransactionHistorySyncS2C.TYPE, MarketplaceTransactionHistorySyncS2C.CODEC, IVPayloads::onMarketplaceTransactionHistorySync);
        // Listing deletion and marketplace upgrade are server-bound. MarketplaceDeleteListingC2S
        // is a separate type from MarketplaceRemoveListingC2S above.
        r.playToServer(MarketplaceDeleteListingC2S.TYPE, MarketplaceDeleteListingC2S.CODEC, MarketplaceDeleteListingC2S::handle);
        r.playToServer(MarketplaceUpgradeC2S.TYPE, MarketplaceUpgradeC2S.CODEC, MarketplaceUpgradeC2S::handle);
        LOGGER.info("✅ ECONOMY SYSTEM - PHASE 5 packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // DIPLOMACY & WAR SYSTEM (War, Peace, Tribute, Allies)
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToServer(DeclareWarC2S.TYPE, DeclareWarC2S.STREAM_CODEC, DeclareWarC2SHandler::handlePacket);
        // War declaration, peace request, tribute, calling allies and helping an ally are
        // server-bound, all with static handlePacket methods on handler classes.
        r.playToServer(RequestPeaceC2S.TYPE, RequestPeaceC2S.STREAM_CODEC, RequestPeaceC2SHandler::handlePacket);
        r.playToServer(PayTributeC2S.TYPE, PayTributeC2S.STREAM_CODEC, PayTributeC2SHandler::handlePacket);
        r.playToServer(CallAlliesC2S.TYPE, CallAlliesC2S.STREAM_CODEC, CallAlliesC2SHandler::handlePacket);
        r.playToServer(HelpAllyC2S.TYPE, HelpAllyC2S.STREAM_CODEC, HelpAllyC2SHandler::handlePacket);
        // Chunk-targeted war declaration and its confirmation are separate server-bound payloads.
        r.playToServer(DeclareWarOnChunkC2S.TYPE, DeclareWarOnChunkC2S.STREAM_CODEC, DeclareWarOnChunkC2SHandler::handlePacket);
        r.playToServer(ConfirmWarDeclarationC2S.TYPE, ConfirmWarDeclarationC2S.STREAM_CODEC, ConfirmWarDeclarationC2SHandler::handlePacket);

        // ═══════════════════════════════════════════════════════════════════════════
        // DIPLOMACY & WAR SYSTEM (Messages & Alliances)
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToServer(SendPeaceRequestC2S.TYPE, SendPeaceRequestC2S.STREAM_CODEC, SendPeaceRequestC2SHandler::handlePacket);
        // Message deletion and read marking are server-bound and handled by handler classes,
        // following the peace request message.
        r.playToServer(DeleteMessageC2S.TYPE, DeleteMessageC2S.STREAM_CODEC, DeleteMessageC2SHandler::handlePacket);
        r.playToServer(MarkMessageReadC2S.TYPE, MarkMessageReadC2S.STREAM_CODEC, MarkMessageReadC2SHandler::handlePacket);
        // Peace responses and tribute sending are further server-bound diplomacy messages.
        r.playToServer(RespondToPeaceRequestC2S.TYPE, RespondToPeaceRequestC2S.STREAM_CODEC, RespondToPeaceRequestC2SHandler::handlePacket);
        r.playToServer(SendTributeC2S.TYPE, SendTributeC2S.STREAM_CODEC, SendTributeC2SHandler::handlePacket);
        // Alliance creation, joining, leaving, kicking and inviting are server-bound, all bound to
        // static handlePacket methods.
        r.playToServer(CreateAllianceC2S.TYPE, CreateAllianceC2S.STREAM_CODEC, CreateAllianceC2SHandler::handlePacket);
        r.playToServer(JoinAllianceC2S.TYPE, JoinAllianceC2S.STREAM_CODEC, JoinAllianceC2SHandler::handlePacket);
        r.playToServer(LeaveAllianceC2S.TYPE, LeaveAllianceC2S.STREAM_CODEC, LeaveAllianceC2SHandler::handlePacket);
        r.playToServer(KickFromAllianceC2S.TYPE, KickFromAllianceC2S.STREAM_CODEC, KickFromAllianceC2SHandler::handlePacket);
        r.playToServer(InviteToAllianceC2S.TYPE, InviteToAllianceC2S.STREAM_CODEC, InviteToAllianceC2SHandler::handlePacket);
        // Soldier requests between players and the responses to them are two server-bound
        // payloads.
        r.playToServer(SendSoldierRequestC2S.TYPE, SendSoldierRequestC2S.STREAM_CODEC, SendSoldierRequestC2SHandler::handlePacket);
        r.playToServer(RespondToSoldierRequestC2S.TYPE, RespondToSoldierRequestC2S.STREAM_CODEC, RespondToSoldierRequestC2SHandler::handlePacket);
        // Chunk conquest is server-bound and handled by ConquerChunkC2SHandler.
        r.playToServer(ConquerChunkC2S.TYPE, ConquerChunkC2S.STREAM_CODEC, ConquerChunkC2SHandler::handlePacket);

        // ═══════════════════════════════════════════════════════════════════════════
        // DIPLOMACY & WAR SYSTEM (Alliance Color, Name, Bank & Ranks)
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToServer(ChangeAllianceColorC2S.TYPE, ChangeAllianceColorC2S.STREAM_CODEC, ChangeAllianceColorC2SHandler::handlePacket);
        // Alliance name changes, bank actions and member rank changes are server-bound and handled
        // like the color change above.
        r.playToServer(ChangeAllianceNameC2S.TYPE, ChangeAllianceNameC2S.STREAM_CODEC, ChangeAllianceNameC2SHandler::handlePacket);
        r.playToServer(AllianceBankActionC2S.TYPE, AllianceBankActionC2S.STREAM_CODEC, AllianceBankActionC2SHandler::handlePacket);
        r.playToServer(ChangeAllianceMemberRankC2S.TYPE, ChangeAllianceMemberRankC2S.STREAM_CODEC, ChangeAllianceMemberRankC2SHandler::handlePacket);

        // ═══════════════════════════════════════════════════════════════════════════
        // PLAYER COLOR & ARCHITECTURE PLACEMENT
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToServer(SetPlayerColorC2S.TYPE, SetPlayerColorC2S.STREAM_CODEC, IVPayloads::onSetPlayerColor);
        // Architecture and vox build placement go through wrappers that create a new handler per
        // packet, as does the player color change above.
        r.playToServer(PlaceArchitectureC2S.TYPE, PlaceArchitectureC2S.STREAM_CODEC, IVPayloads::onPlaceArchitecture);
        r.playToServer(PlaceVoxBuildC2S.TYPE, PlaceVoxBuildC2S.STREAM_CODEC, IVPayloads::onPlaceVoxBuild);
        // City renaming is server-bound, lives in the diplomacy package and uses its CODEC field.
        r.playToServer(RenameCityC2S.TYPE, RenameCityC2S.CODEC, RenameCityC2S::handle);

        // ═══════════════════════════════════════════════════════════════════════════
        // WAR & OCCUPATION SYSTEM
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering WAR & OCCUPATION packets");
        // Occupation start is server-bound and uses the payload's CODEC field with
        // StartOccupationC2SHandler.handle.
        r.playToServer(StartOccupationC2S.TYPE, StartOccupationC2S.CODEC, StartOccupationC2SHandler::handle);
        LOGGER.info("✅ WAR & OCCUPATION packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // DIPLOMACY & WAR SYSTEM - PHASE 6 (Siege & Raiding)
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering DIPLOMACY & WAR SYSTEM - PHASE 6 packets (Siege & Raiding)");
        // Siege start is server-bound and handled by the payload's own static method.
        r.playToServer(StartSiegeC2S.TYPE, StartSiegeC2S.STREAM_CODEC, StartSiegeC2S::handle);
        LOGGER.info("✅ DIPLOMACY & WAR SYSTEM - PHASE 6 packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // WAR SYSTEM - PHASE 9 (Reconnaissance, Conquest, Refugees, Asylum)
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering WAR SYSTEM - PHASE 9 packets");
        // Reconnaissance, conquest, raid, attack and asylum starts are server-bound, each handled
        // by a class in the handler.war package.
        r.playToServer(StartReconnaissanceC2S.TYPE, StartReconnaissanceC2S.STREAM_CODEC, StartReconnaissanceC2SHandler::handlePacket);
        r.playToServer(StartConquestC2S.TYPE, StartConquestC2S.STREAM_CODEC, StartConquestC2SHandler::handlePacket);
        r.playToServer(StartRaidC2S.TYPE, StartRaidC2S.STREAM_CODEC, StartRaidC2SHandler::handlePacket);
        r.playToServer(StartAttackC2S.TYPE, StartAttackC2S.STREAM_CODEC, StartAttackC2SHandler::handlePacket);
        r.playToServer(GrantAsylumC2S.TYPE, GrantAsylumC2S.STREAM_CODEC, GrantAsylumC2SHandler::handlePacket);
        // Recon data, refugee requests, conquest, attack and raid progress and conquest targets
        // are client-bound, each with a dist-guarded wrapper.
        r.playToClient(ReconDataS2C.TYPE, ReconDataS2C.STREAM_CODEC, IVPayloads::onReconData);
        r.playToClient(RefugeeRequestS2C.TYPE, RefugeeRequestS2C.STREAM_CODEC, IVPayloads::onRefugeeRequest);
        r.playToClient(ConquestProgressS2C.TYPE, ConquestProgressS2C.STREAM_CODEC, IVPayloads::onConquestProgress);
        r.playToClient(AttackProgressS2C.TYPE, AttackProgressS2C.STREAM_CODEC, IVPayloads::onAttackProgress);
        r.playToClient(RaidProgressS2C.TYPE, RaidProgressS2C.STREAM_CODEC, IVPayloads::onRaidProgress);
        r.playToClient(ConquestTargetsS2C.TYPE, ConquestTargetsS2C.STREAM_CODEC, IVPayloads::onConquestTargets);
        // The conquest targets request is server-bound. ConquestTargetsS2C, registered just above,
        // is its client-bound type.
        r.playToServer(RequestConquestTargetsC2S.TYPE, RequestConquestTargetsC2S.STREAM_CODEC, RequestConquestTargetsC2SHandler::handlePacket);
        LOGGER.info("✅ WAR SYSTEM - PHASE 9 packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // SOLDIER MOVEMENT SYSTEM - PHASE 9A (Raid Execution)
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering SOLDIER MOVEMENT SYSTEM - PHASE 9A packets");
        // ExecuteRaidPacket comes from the com.fenravan.iv.network package rather than net.c2s.
        // It is still server-bound, because it is registered with playToServer.
        r.playToServer(ExecuteRaidPacket.TYPE, ExecuteRaidPacket.STREAM_CODEC, ExecuteRaidC2SHandler::handle);
        LOGGER.info("✅ SOLDIER MOVEMENT SYSTEM - PHASE 9A packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // SESSION 14 - UI INTEGRATION (Refugee + Quest + City Repair)
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering SESSION 14 UI INTEGRATION packets");
        // Refugee Packets
        r.playToServer(SendRefugeeBackC2S.TYPE, SendRefugeeBackC2S.STREAM_CODEC, SendRefugeeBackC2S::handle);
        // Refugee promotion, acceptance, rejection, housing, job assignment and repatriation are
        // server-bound and self-handled, as is sending a refugee back.
        r.playToServer(PromoteRefugeeC2S.TYPE, PromoteRefugeeC2S.STREAM_CODEC, PromoteRefugeeC2S::handle);
        r.playToServer(AcceptRefugeeC2S.TYPE, AcceptRefugeeC2S.STREAM_CODEC, AcceptRefugeeC2S::handle);
        r.playToServer(RejectRefugeeC2S.TYPE, RejectRefugeeC2S.STREAM_CODEC, RejectRefugeeC2S::handle);
        r.playToServer(AssignHousingC2S.TYPE, AssignHousingC2S.STREAM_CODEC, AssignHousingC2S::handle);
        r.playToServer(AssignJobC2S.TYPE, AssignJobC2S.STREAM_CODEC, AssignJobC2S::handle);
        r.playToServer(SendRefugeeRepatriationC2S.TYPE, SendRefugeeRepatriationC2S.STREAM_CODEC, SendRefugeeRepatriationC2S::handle);
        // Bulk repatriation is a separate server-bound type from single repatriation.
        r.playToServer(BulkRepatriationC2S.TYPE, BulkRepatriationC2S.STREAM_CODEC, BulkRepatriationC2S::handle);
        // Quest Packets
        r.playToServer(CompleteQuestC2S.TYPE, CompleteQuestC2S.STREAM_CODEC, CompleteQuestC2S::handle);
        // Quest abandonment and reward claims are server-bound and self-handled, following quest
        // completion.
        r.playToServer(AbandonQuestC2S.TYPE, AbandonQuestC2S.STREAM_CODEC, AbandonQuestC2S::handle);
        r.playToServer(ClaimQuestRewardC2S.TYPE, ClaimQuestRewardC2S.STREAM_CODEC, ClaimQuestRewardC2S::handle);
        // City Repair Packets
        r.playToServer(RepairFacilityC2S.TYPE, RepairFacilityC2S.STREAM_CODEC, RepairFacilityC2S::handle);
        // Facility upgrade and details view are server-bound, following the repair payload.
        r.playToServer(UpgradeFacilityC2S.TYPE, UpgradeFacilityC2S.STREAM_CODEC, UpgradeFacilityC2S::handle);
        r.playToServer(ViewFacilityDetailsC2S.TYPE, ViewFacilityDetailsC2S.STREAM_CODEC, ViewFacilityDetailsC2S::handle);
        LOGGER.info("✅ SESSION 14 UI INTEGRATION packets registered successfully! (13 packets)");

        // ═══════════════════════════════════════════════════════════════════════════
        // RAID COMPLETION - PHASE 9B
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering RAID COMPLETION - PHASE 9B packets");
        // RaidCompletePacket and SoldierProgressPacket come from the network package, use CODEC
        // fields, are client-bound, and are forwarded by dist-guarded wrappers.
        r.playToClient(RaidCompletePacket.TYPE, RaidCompletePacket.CODEC, IVPayloads::onRaidComplete);
        r.playToClient(SoldierProgressPacket.TYPE, SoldierProgressPacket.CODEC, IVPayloads::onSoldierProgress);
        LOGGER.info("✅ RAID COMPLETION - PHASE 9B packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // VEHICLE SYSTEM
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🔥🔥🔥 Registering VehicleInputPacket (DIRECT CustomPacketPayload)");
        // Vehicle input is server-bound and handled by VehicleInputPacketHandler.handlePacket; the
        // payload class comes from the packet package.
        r.playToServer(
            VehicleInputPacket.TYPE,
            VehicleInputPacket.STREAM_CODEC,
            VehicleInputPacketHandler::handlePacket
        );
        LOGGER.info("✅✅✅ VehicleInputPacket registered successfully!");

        LOGGER.info("Registering VehicleDismountPacket");
        // Vehicle dismount is registered in the same way, with a handler class in the handler
        // package.
        r.playToServer(
            VehicleDismountPacket.TYPE,
            VehicleDismountPacket.STREAM_CODEC,
            VehicleDismountPacketHandler::handlePacket
        );
        LOGGER.info("✅ VehicleDismountPacket registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // VEHICLE SYSTEM - PHASE 1
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering VEHICLE SYSTEM - PHASE 1 packets");
        // Activation, disassembly and entity input are server-bound vehicle commands on handler
        // classes.
        r.playToServer(VehicleActivationC2S.TYPE, VehicleActivationC2S.STREAM_CODEC, VehicleActivationC2SHandler::handlePacket);
        r.playToServer(VehicleDisassembleC2S.TYPE, VehicleDisassembleC2S.STREAM_CODEC, VehicleDisassembleC2SHandler::handlePacket);
        r.playToServer(VehicleEntityInputC2S.TYPE, VehicleEntityInputC2S.STREAM_CODEC, VehicleEntityInputC2SHandler::handlePacket);
        // Drill, bulldozer, leveling roller, tank and ender pearl cannon controls are each a
        // separate server-bound type with their own handler class.
        r.playToServer(DrillVehicleControlC2S.TYPE, DrillVehicleControlC2S.STREAM_CODEC, DrillVehicleControlC2SHandler::handlePacket);
        r.playToServer(BulldozerControlC2S.TYPE, BulldozerControlC2S.STREAM_CODEC, BulldozerControlC2SHandler::handlePacket);
        r.playToServer(PulledLevelingRollerControlC2S.TYPE, PulledLevelingRollerControlC2S.STREAM_CODEC, PulledLevelingRollerControlC2SHandler::handlePacket);
        r.playToServer(TankInputC2S.TYPE, TankInputC2S.STREAM_CODEC, TankInputC2SHandler::handlePacket);
        r.playToServer(EnderPearlCannonInputC2S.TYPE, EnderPearlCannonInputC2S.STREAM_CODEC, EnderPearlCannonInputC2SHandler::handlePacket);
        // Weapon aim and mode, engine toggle and inventory open are server-bound; the engine
        // toggle's handler is ToggleEnginePacketHandler.
        r.playToServer(WeaponAimC2S.TYPE, WeaponAimC2S.STREAM_CODEC, WeaponAimC2SHandler::handlePacket);
        r.playToServer(WeaponModeC2S.TYPE, WeaponModeC2S.STREAM_CODEC, WeaponModeC2SHandler::handlePacket);
        r.playToServer(ToggleEngineC2S.TYPE, ToggleEngineC2S.STREAM_CODEC, ToggleEnginePacketHandler::handlePacket);
        r.playToServer(OpenVehicleInventoryC2S.TYPE, OpenVehicleInventoryC2S.STREAM_CODEC, OpenVehicleInventoryC2SHandler::handlePacket);
        // Vehicle interaction uses VehicleInteractC2SHandler.handle rather than a handlePacket
        // method.
        r.playToServer(VehicleInteractC2S.TYPE, VehicleInteractC2S.STREAM_CODEC, VehicleInteractC2SHandler::handle);
        // Vehicle control screen opening and player mount are client-bound and forwarded by
        // dist-guarded wrappers.
        r.playToClient(OpenVehicleControlsS2C.TYPE, OpenVehicleControlsS2C.STREAM_CODEC, IVPayloads::onOpenVehicleControls);
        r.playToClient(VehiclePlayerMountS2C.TYPE, VehiclePlayerMountS2C.STREAM_CODEC, IVPayloads::onVehiclePlayerMount);
        // ═══════════════════════════════════════════════════════════════════════════
        // VEHICLE SYSTEM - S2C sync, spawn, snapshot, block updates, despawn
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToClient(VehicleSyncS2C.TYPE, VehicleSyncS2C.STREAM_CODEC, IVPayloads::onVehicleSync);
        // Vehicle spawn, snapshot chunks, block updates and despawn are client-bound, alongside
        // the sync type above, each with its own wrapper.
        r.playToClient(VehicleSpawnS2C.TYPE, VehicleSpawnS2C.STREAM_CODEC, IVPayloads::onVehicleSpawn);
        r.playToClient(VehicleSnapshotChunkS2C.TYPE, VehicleSnapshotChunkS2C.STREAM_CODEC, IVPayloads::onVehicleSnapshotChunk);
        r.playToClient(VehicleBlockUpdateS2C.TYPE, VehicleBlockUpdateS2C.STREAM_CODEC, IVPayloads::onVehicleBlockUpdate);
        r.playToClient(VehicleDespawnS2C.TYPE, VehicleDespawnS2C.STREAM_CODEC, IVPayloads::onVehicleDespawn);

        // This line follows the last client-bound vehicle registration, so it marks the end of the
        // vehicle groups.
        LOGGER.info("✅ VEHICLE SYSTEM S2C handlers registered successfully!");

        // ========================================
        // CRYPTO SYSTEM - PHASE 12
        // ========================================
        LOGGER.info("🟡 Registering CRYPTO SYSTEM - PHASE 12 packets");
        // ConfigureStockMinerC2SHandler supplies the type, the stream codec and the handler all by
        // itself.
        r.playToServer(
            ConfigureStockMinerC2SHandler.TYPE,
            ConfigureStockMinerC2SHandler.STREAM_CODEC,
            ConfigureStockMinerC2SHandler::handle
        );
        LOGGER.info("✅ CRYPTO SYSTEM - PHASE 12 packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // JOB ASSIGNMENT SYSTEM - WAREHOUSE DESIGN
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🎯 Registering JOB ASSIGNMENT WAREHOUSE-DESIGN packets");
        // The job-screen and available-citizens requests and the job assignment, with their two client-bound replies.
        r.playToServer(RequestJobScreenCitizensC2S.TYPE, RequestJobScreenCitizensC2S.STREAM_CODEC, RequestJobScreenCitizensC2S::handle);
        // The job screen citizen list is client-bound through onJobScreenCitizens, paired with the
        // server-bound request above.
        r.playToClient(JobScreenCitizensS2C.TYPE, JobScreenCitizensS2C.STREAM_CODEC, IVPayloads::onJobScreenCitizens);
        r.playToServer(RequestAvailableCitizensC2S.TYPE, RequestAvailableCitizensC2S.STREAM_CODEC, RequestAvailableCitizensC2S::handle);
        // The available citizens list is client-bound; job assignment on the next line is
        // server-bound and self-handled.
        r.playToClient(AvailableCitizensS2C.TYPE, AvailableCitizensS2C.STREAM_CODEC, IVPayloads::onAvailableCitizens);
        r.playToServer(AssignJobToCitizenC2S.TYPE, AssignJobToCitizenC2S.STREAM_CODEC, AssignJobToCitizenC2S::handle);
        LOGGER.info("✅ JOB ASSIGNMENT WAREHOUSE-DESIGN packets registered successfully! (3 packets)");

        // ═══════════════════════════════════════════════════════════════════════════
        // TRAIN SYSTEM
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🚂 Registering TRAIN SYSTEM packets");
        // Train throttle is a server-bound payload handled by its own class.
        r.playToServer(TrainThrottleC2S.TYPE, TrainThrottleC2S.STREAM_CODEC, TrainThrottleC2S::handle);
        LOGGER.info("✅ TRAIN SYSTEM packets registered successfully!");

        LOGGER.info("🟢 Registering RENTAL CITIZEN SYSTEM packets");
        // The rental citizen screen opening and rental prompts are client-bound through
        // dist-guarded wrappers.
        r.playToClient(OpenRentalCitizenScreenS2C.TYPE, OpenRentalCitizenScreenS2C.STREAM_CODEC, IVPayloads::onOpenRentalCitizenScreen);
        r.playToClient(RentalCitizenPromptS2C.TYPE, RentalCitizenPromptS2C.STREAM_CODEC, IVPayloads::onRentalCitizenPrompt);
        // Renting, rental actions and rental extension are server-bound, each on a handler class's
        // handlePacket.
        r.playToServer(RentCitizenC2S.TYPE, RentCitizenC2S.STREAM_CODEC, RentCitizenC2SHandler::handlePacket);
        r.playToServer(RentalCitizenActionC2S.TYPE, RentalCitizenActionC2S.STREAM_CODEC, RentalCitizenActionC2SHandler::handlePacket);
        r.playToServer(ExtendRentalC2S.TYPE, ExtendRentalC2S.STREAM_CODEC, ExtendRentalC2SHandler::handlePacket);
        // Rental storage request and assignment are server-bound. Assignments and markers are
        // client-bound types registered right after.
        r.playToServer(RentalStorageRequestC2S.TYPE, RentalStorageRequestC2S.STREAM_CODEC, RentalStorageRequestC2S::handle);
        r.playToServer(RentalStorageAssignC2S.TYPE, RentalStorageAssignC2S.STREAM_CODEC, RentalStorageAssignC2S::handle);
        r.playToClient(RentalStorageAssignmentsS2C.TYPE, RentalStorageAssignmentsS2C.STREAM_CODEC, IVPayloads::onRentalStorageAssignments);
        r.playToClient(RentalStorageMarkersS2C.TYPE, RentalStorageMarkersS2C.STREAM_CODEC, IVPayloads::onRentalStorageMarkers);
        LOGGER.info("✅ RENTAL CITIZEN SYSTEM packets registered successfully! (8 packets)");

        // ═══════════════════════════════════════════════════════════════════════════
        // WATER PURIFICATION SYSTEM
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("💧 Registering WATER PURIFICATION SYSTEM packets");
        // The purifier target is handled by SetWaterPurifierTargetC2SHandler. Toggle, hire, fire
        // and upgrade are handled by their payload classes.
        r.playToServer(SetWaterPurifierTargetC2S.TYPE, SetWaterPurifierTargetC2S.STREAM_CODEC, SetWaterPurifierTargetC2SHandler::handle);
        r.playToServer(WaterPurifierToggleActiveC2S.TYPE, WaterPurifierToggleActiveC2S.STREAM_CODEC, WaterPurifierToggleActiveC2S::handle);
        r.playToServer(WaterPurifierTableHireC2S.TYPE, WaterPurifierTableHireC2S.STREAM_CODEC, WaterPurifierTableHireC2S::handle);
        r.playToServer(WaterPurifierTableFireC2S.TYPE, WaterPurifierTableFireC2S.STREAM_CODEC, WaterPurifierTableFireC2S::handle);
        r.playToServer(WaterPurifierTableUpgradeC2S.TYPE, WaterPurifierTableUpgradeC2S.STREAM_CODEC, WaterPurifierTableUpgradeC2S::handle);
        LOGGER.info("✅ WATER PURIFICATION SYSTEM packets registered successfully!");

        LOGGER.info("Registering TAILOR SYSTEM packets");
        // Tailor shop hire, upgrade and queue setting are server-bound and self-handled.
        r.playToServer(TailorShopHireC2S.TYPE, TailorShopHireC2S.STREAM_CODEC, TailorShopHireC2S::handle);
        r.playToServer(TailorShopUpgradeC2S.TYPE, TailorShopUpgradeC2S.STREAM_CODEC, TailorShopUpgradeC2S::handle);
        r.playToServer(TailorShopSetQueueC2S.TYPE, TailorShopSetQueueC2S.STREAM_CODEC, TailorShopSetQueueC2S::handle);
        LOGGER.info("TAILOR SYSTEM packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // PORTRAIT SYSTEM
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToClient(OpenPortraitSelectionS2C.TYPE, OpenPortraitSelectionS2C.STREAM_CODEC, IVPayloads::onOpenPortraitSelection);
        // Portrait selection is server-bound and self-handled, while upload and image requests use
        // handler classes.
        r.playToServer(SelectPortraitImageC2S.TYPE, SelectPortraitImageC2S.STREAM_CODEC, SelectPortraitImageC2S::handle);
        r.playToServer(UploadPortraitImageC2S.TYPE, UploadPortraitImageC2S.STREAM_CODEC, UploadPortraitImageC2SHandler::handle);
        r.playToServer(RequestPortraitImageC2S.TYPE, RequestPortraitImageC2S.STREAM_CODEC, RequestPortraitImageC2SHandler::handle);
        // Portrait image chunks and the upload confirmation are client-bound. Their wrappers
        // forward to dedicated handler classes rather than IVPayloadsClient.
        r.playToClient(PortraitImageChunkS2C.TYPE, PortraitImageChunkS2C.STREAM_CODEC, IVPayloads::onPortraitImageChunk);
        r.playToClient(PortraitImageUploadedS2C.TYPE, PortraitImageUploadedS2C.STREAM_CODEC, IVPayloads::onPortraitImageUploaded);
        LOGGER.info("✅ PORTRAIT SYSTEM packets registered successfully!");

        // Catapult fire is server-bound and handled by CatapultFireC2SHandler.handle.
        r.playToServer(CatapultFireC2S.TYPE, CatapultFireC2S.STREAM_CODEC, CatapultFireC2SHandler::handle);
        LOGGER.info("✅ CATAPULT SYSTEM packets registered successfully!");

        // Currency checks
        r.playToServer(CreateCurrencyCheckC2S.TYPE, CreateCurrencyCheckC2S.STREAM_CODEC,CreateCurrencyCheckC2SHandler::handlePacket);
        // Logged right after the currency check registration above, which uses
        // CreateCurrencyCheckC2SHandler.handlePacket.
        LOGGER.info("✅ CURRENCY CHECK SYSTEM packets registered successfully!");

        // C4 & Detonator packets
        r.playToServer(SetDetonatorFrequencyC2S.TYPE, SetDetonatorFrequencyC2S.STREAM_CODEC, SetDetonatorFrequencyC2S::handle);
        // Detonation is server-bound, separate from setting the detonator frequency above.
        r.playToServer(DetonateC4C2S.TYPE, DetonateC4C2S.STREAM_CODEC, DetonateC4C2S::handle);
        LOGGER.info("✅ C4 & DETONATOR SYSTEM packets registered successfully!");

        // Camera & Display packets
        r.playToClient(OpenDisplayScreenS2C.TYPE, OpenDisplayScreenS2C.STREAM_CODEC, IVPayloads::onOpenDisplayScreen);
        // Display camera selection and camera rotation are server-bound; the display screen
        // opening above is client-bound.
        r.playToServer(SelectDisplayCameraC2S.TYPE, SelectDisplayCameraC2S.STREAM_CODEC, SelectDisplayCameraC2S::handle);
        r.playToServer(RotateCameraC2S.TYPE, RotateCameraC2S.STREAM_CODEC, RotateCameraC2S::handle);
        LOGGER.info("✅ CAMERA & DISPLAY SYSTEM packets registered successfully!");

        // Job Board packets
        r.playToClient(OpenJobBoardScreenS2C.TYPE, OpenJobBoardScreenS2C.STREAM_CODEC, IVPayloads::onOpenJobBoardScreen);
        // Job board actions are server-bound; the job board screen opening above is client-bound
        // through a wrapper.
        r.playToServer(JobBoardActionC2S.TYPE, JobBoardActionC2S.STREAM_CODEC, JobBoardActionC2S::handle);
        LOGGER.info("✅ JOB BOARD SYSTEM packets registered successfully!");

        // Police System
        r.playToClient(OpenPoliceHireScreenS2C.TYPE, OpenPoliceHireScreenS2C.STREAM_CODEC, IVPayloads::onOpenPoliceHireScreen);
        // Police officer hire and police car purchase are server-bound and self-handled.
        r.playToServer(HirePoliceOfficerC2S.TYPE, HirePoliceOfficerC2S.STREAM_CODEC, HirePoliceOfficerC2S::handle);
        r.playToServer(BuyPoliceCarC2S.TYPE, BuyPoliceCarC2S.STREAM_CODEC, BuyPoliceCarC2S::handle);
        LOGGER.info("✅ POLICE SYSTEM packets registered successfully!");

        // Firefighter System
        r.playToClient(OpenFirefighterHireScreenS2C.TYPE, OpenFirefighterHireScreenS2C.STREAM_CODEC, IVPayloads::onOpenFirefighterHireScreen);
        // Firefighter hire, duty toggle and fire truck purchase are server-bound commands.
        r.playToServer(HireFirefighterC2S.TYPE, HireFirefighterC2S.STREAM_CODEC, HireFirefighterC2S::handle);
        r.playToServer(FirefighterToggleDutyC2S.TYPE, FirefighterToggleDutyC2S.STREAM_CODEC, FirefighterToggleDutyC2S::handle);
        r.playToServer(BuyFireTruckC2S.TYPE, BuyFireTruckC2S.STREAM_CODEC, BuyFireTruckC2S::handle);
        LOGGER.info("✅ FIREFIGHTER SYSTEM packets registered successfully!");

        // Hospital System
        r.playToClient(OpenHospitalHireScreenS2C.TYPE, OpenHospitalHireScreenS2C.STREAM_CODEC, IVPayloads::onOpenHospitalHireScreen);
        // Nurse hire and ambulance purchase are server-bound commands.
        r.playToServer(HireNurseC2S.TYPE, HireNurseC2S.STREAM_CODEC, HireNurseC2S::handle);
        r.playToServer(BuyAmbulanceC2S.TYPE, BuyAmbulanceC2S.STREAM_CODEC, BuyAmbulanceC2S::handle);
        LOGGER.info("✅ HOSPITAL SYSTEM packets registered successfully!");

        // Pharmacy System
        r.playToClient(OpenPharmacyHireScreenS2C.TYPE, OpenPharmacyHireScreenS2C.STREAM_CODEC, IVPayloads::onOpenPharmacyHireScreen);
        // Pharmacist hire is server-bound; the hire screen opening above is client-bound.
        r.playToServer(HirePharmacistC2S.TYPE, HirePharmacistC2S.STREAM_CODEC, HirePharmacistC2S::handle);
        LOGGER.info("✅ PHARMACY SYSTEM packets registered successfully!");

        // Court System
        r.playToClient(OpenCourtScreenS2C.TYPE, OpenCourtScreenS2C.STREAM_CODEC, IVPayloads::onOpenCourtScreen);
        // Alliance court and sentencing screens are client-bound, as is the court screen above,
        // each opened through a dist-guarded wrapper.
        r.playToClient(OpenAllianceCourtScreenS2C.TYPE, OpenAllianceCourtScreenS2C.STREAM_CODEC, IVPayloads::onOpenAllianceCourtScreen);
        r.playToClient(OpenSentencingScreenS2C.TYPE, OpenSentencingScreenS2C.STREAM_CODEC, IVPayloads::onOpenSentencingScreen);
        // Staff hire, case filing, arrest warrants, sentences and sentencing requests are
        // server-bound court commands.
        r.playToServer(HireCourtStaffC2S.TYPE, HireCourtStaffC2S.STREAM_CODEC, HireCourtStaffC2S::handle);
        r.playToServer(FileCaseC2S.TYPE, FileCaseC2S.STREAM_CODEC, FileCaseC2S::handle);
        r.playToServer(IssueArrestWarrantC2S.TYPE, IssueArrestWarrantC2S.STREAM_CODEC, IssueArrestWarrantC2S::handle);
        r.playToServer(IssueSentenceC2S.TYPE, IssueSentenceC2S.STREAM_CODEC, IssueSentenceC2S::handle);
        r.playToServer(RequestSentencingC2S.TYPE, RequestSentencingC2S.STREAM_CODEC, RequestSentencingC2S::handle);
        // Country law book
        r.playToClient(OpenLawBookScreenS2C.TYPE, OpenLawBookScreenS2C.STREAM_CODEC, IVPayloads::onOpenLawBookScreen);
        // Country law book opening, paragraph save and delete, enable toggle and default seeding
        // are server-bound.
        r.playToServer(OpenLawBookC2S.TYPE, OpenLawBookC2S.STREAM_CODEC, OpenLawBookC2S::handle);
        r.playToServer(SaveLawParagraphC2S.TYPE, SaveLawParagraphC2S.STREAM_CODEC, SaveLawParagraphC2S::handle);
        r.playToServer(DeleteLawParagraphC2S.TYPE, DeleteLawParagraphC2S.STREAM_CODEC, DeleteLawParagraphC2S::handle);
        r.playToServer(ToggleLawBookEnabledC2S.TYPE, ToggleLawBookEnabledC2S.STREAM_CODEC, ToggleLawBookEnabledC2S::handle);
        r.playToServer(SeedDefaultLawsC2S.TYPE, SeedDefaultLawsC2S.STREAM_CODEC, SeedDefaultLawsC2S::handle);
        // City law book
        r.playToClient(OpenCityLawBookScreenS2C.TYPE, OpenCityLawBookScreenS2C.STREAM_CODEC, IVPayloads::onOpenCityLawBookScreen);
        // The city law book has its own set of types, parallel to the country law book but
        // registered separately.
        r.playToServer(OpenCityLawBookC2S.TYPE, OpenCityLawBookC2S.STREAM_CODEC, OpenCityLawBookC2S::handle);
        r.playToServer(SaveCityLawParagraphC2S.TYPE, SaveCityLawParagraphC2S.STREAM_CODEC, SaveCityLawParagraphC2S::handle);
        r.playToServer(DeleteCityLawParagraphC2S.TYPE, DeleteCityLawParagraphC2S.STREAM_CODEC, DeleteCityLawParagraphC2S::handle);
        r.playToServer(ToggleCityLawBookEnabledC2S.TYPE, ToggleCityLawBookEnabledC2S.STREAM_CODEC, ToggleCityLawBookEnabledC2S::handle);
        r.playToServer(SeedDefaultCityLawsC2S.TYPE, SeedDefaultCityLawsC2S.STREAM_CODEC, SeedDefaultCityLawsC2S::handle);
        // Village trade routes
        r.playToClient(OpenVillageTradeS2C.TYPE, OpenVillageTradeS2C.STREAM_CODEC, IVPayloads::onOpenVillageTrade);
        // Trade screen opening, route acceptance and route cancellation are server-bound village
        // trade commands.
        r.playToServer(OpenVillageTradeC2S.TYPE, OpenVillageTradeC2S.STREAM_CODEC, OpenVillageTradeC2S::handle);
        r.playToServer(AcceptVillageRouteC2S.TYPE, AcceptVillageRouteC2S.STREAM_CODEC, AcceptVillageRouteC2S::handle);
        r.playToServer(CancelVillageRouteC2S.TYPE, CancelVillageRouteC2S.STREAM_CODEC, CancelVillageRouteC2S::handle);
        // Court verdict
        r.playToClient(RequestCourtVerdictS2C.TYPE, RequestCourtVerdictS2C.STREAM_CODEC, IVPayloads::onRequestCourtVerdict);
        // The verdict response is server-bound, paired with the client-bound verdict request
        // above.
        r.playToServer(CourtVerdictResponseC2S.TYPE, CourtVerdictResponseC2S.STREAM_CODEC, CourtVerdictResponseC2S::handle);
        // Defense statement
        r.playToClient(OpenDefenseStatementS2C.TYPE, OpenDefenseStatementS2C.STREAM_CODEC, IVPayloads::onOpenDefenseStatement);
        // Defense statement submission is server-bound, paired with the client-bound statement
        // screen above.
        r.playToServer(SubmitDefenseStatementC2S.TYPE, SubmitDefenseStatementC2S.STREAM_CODEC, SubmitDefenseStatementC2S::handle);
        // Custody
        r.playToClient(OpenCustodyPanelS2C.TYPE, OpenCustodyPanelS2C.STREAM_CODEC, IVPayloads::onOpenCustodyPanel);
        // The custody panel open request and custody actions are server-bound; the panel type
        // above is client-bound.
        r.playToServer(OpenCustodyPanelC2S.TYPE, OpenCustodyPanelC2S.STREAM_CODEC, OpenCustodyPanelC2S::handle);
        r.playToServer(CustodyActionC2S.TYPE, CustodyActionC2S.STREAM_CODEC, CustodyActionC2S::handle);
        LOGGER.info("✅ COURT SYSTEM packets registered successfully!");

        // Bank System
        r.playToClient(OpenBankScreenS2C.TYPE, OpenBankScreenS2C.STREAM_CODEC, IVPayloads::onOpenBankScreen);
        // PIN screen opening is client-bound like the bank screen above. Deposit and withdraw are
        // server-bound and self-handled.
        r.playToClient(OpenPinScreenS2C.TYPE, OpenPinScreenS2C.STREAM_CODEC, IVPayloads::onOpenPinScreen);
        r.playToServer(BankDepositC2S.TYPE, BankDepositC2S.STREAM_CODEC, BankDepositC2S::handle);
        r.playToServer(BankWithdrawC2S.TYPE, BankWithdrawC2S.STREAM_CODEC, BankWithdrawC2S::handle);
        // Banker hire goes through onHireBanker, which creates a new HireBankerC2SHandler for each
        // packet.
        r.playToServer(HireBankerC2S.TYPE, HireBankerC2S.STREAM_CODEC, IVPayloads::onHireBanker);
        // PIN entry and vault locking are server-bound and self-handled.
        r.playToServer(EnterPinC2S.TYPE, EnterPinC2S.STREAM_CODEC, EnterPinC2S::handle);
        r.playToServer(LockVaultC2S.TYPE, LockVaultC2S.STREAM_CODEC, LockVaultC2S::handle);
        LOGGER.info("✅ BANK SYSTEM packets registered successfully!");

        // Restaurant System
        r.playToClient(OpenRestaurantHireScreenS2C.TYPE, OpenRestaurantHireScreenS2C.STREAM_CODEC, IVPayloads::onOpenRestaurantHireScreen);
        // Restaurant worker hire goes through onHireRestaurantWorker; firing uses the payload's
        // own handle method.
        r.playToServer(HireRestaurantWorkerC2S.TYPE, HireRestaurantWorkerC2S.STREAM_CODEC, IVPayloads::onHireRestaurantWorker);
        r.playToServer(FireRestaurantWorkerC2S.TYPE, FireRestaurantWorkerC2S.STREAM_CODEC, FireRestaurantWorkerC2S::handle);
        LOGGER.info("✅ RESTAURANT SYSTEM packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // AIRPORT SYSTEM
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering AIRPORT SYSTEM packets");
        // Airport sync request and airbus purchase are server-bound. Airport sync is client-bound
        // through onAirportSync.
        r.playToServer(AirportRequestSyncC2S.TYPE, AirportRequestSyncC2S.STREAM_CODEC, AirportRequestSyncC2S::handle);
        r.playToServer(AirportBuyAirbusC2S.TYPE, AirportBuyAirbusC2S.STREAM_CODEC, AirportBuyAirbusC2S::handle);
        r.playToClient(AirportSyncS2C.TYPE, AirportSyncS2C.STREAM_CODEC, IVPayloads::onAirportSync);
        LOGGER.info("✅ AIRPORT SYSTEM packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // MILITARY COMMAND TERMINAL SYSTEM
        // ═══════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering MILITARY COMMAND TERMINAL packets");
        // Sync request, aircraft purchase, targeting and recall are server-bound military terminal
        // commands.
        r.playToServer(MilitaryRequestSyncC2S.TYPE, MilitaryRequestSyncC2S.STREAM_CODEC, MilitaryRequestSyncC2S::handle);
        r.playToServer(MilitaryBuyAircraftC2S.TYPE, MilitaryBuyAircraftC2S.STREAM_CODEC, MilitaryBuyAircraftC2S::handle);
        r.playToServer(MilitarySetTargetC2S.TYPE, MilitarySetTargetC2S.STREAM_CODEC, MilitarySetTargetC2S::handle);
        r.playToServer(MilitaryRecallAircraftC2S.TYPE, MilitaryRecallAircraftC2S.STREAM_CODEC, MilitaryRecallAircraftC2S::handle);
        // Terminal sync is the only client-bound military type and reaches the client code via
        // onMilitaryTerminalSync.
        r.playToClient(MilitaryTerminalSyncS2C.TYPE, MilitaryTerminalSyncS2C.STREAM_CODEC, IVPayloads::onMilitaryTerminalSync);
        LOGGER.info("✅ MILITARY COMMAND TERMINAL packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // WEAPON SYSTEM - Firearms & Mortars
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToServer(GunFireC2S.TYPE, GunFireC2S.STREAM_CODEC, GunFireC2S::handle);
        // Gun reload, mortar adjust and fire, remote mortar assign, remove and fire, scope menu
        // and zoom are server-bound, following gun fire above.
        r.playToServer(GunReloadC2S.TYPE, GunReloadC2S.STREAM_CODEC, GunReloadC2S::handle);
        r.playToServer(MortarAdjustC2S.TYPE, MortarAdjustC2S.STREAM_CODEC, MortarAdjustC2S::handle);
        r.playToServer(MortarFireC2S.TYPE, MortarFireC2S.STREAM_CODEC, MortarFireC2S::handle);
        r.playToServer(MortarRemoteAssignC2S.TYPE, MortarRemoteAssignC2S.STREAM_CODEC, MortarRemoteAssignC2S::handle);
        r.playToServer(MortarRemoteRemoveC2S.TYPE, MortarRemoteRemoveC2S.STREAM_CODEC, MortarRemoteRemoveC2S::handle);
        r.playToServer(MortarRemoteFireC2S.TYPE, MortarRemoteFireC2S.STREAM_CODEC, MortarRemoteFireC2S::handle);
        r.playToServer(OpenScopeMenuC2S.TYPE, OpenScopeMenuC2S.STREAM_CODEC, OpenScopeMenuC2S::handle);
        r.playToServer(GunZoomC2S.TYPE, GunZoomC2S.STREAM_CODEC, GunZoomC2S::handle);
        LOGGER.info("✅ WEAPON SYSTEM packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // SPY MAP SYSTEM
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToClient(SpyMapDataS2C.TYPE, SpyMapDataS2C.STREAM_CODEC, IVPayloads::onSpyMapData);
        // Spy position sync is the second client-bound spy type, after the spy map data above.
        r.playToClient(SpyPositionSyncS2C.TYPE, SpyPositionSyncS2C.STREAM_CODEC, IVPayloads::onSpyPositionSync);
        LOGGER.info("✅ SPY MAP SYSTEM packets registered successfully!");

        // ═══════════════════════════════════════════════════════════════════════════
        // CITY ENTITY MAP SYSTEM
        // ═══════════════════════════════════════════════════════════════════════════
        r.playToClient(CityEntityPositionSyncS2C.TYPE,
                CityEntityPositionSyncS2C.STREAM_CODEC,
                IVPayloads::onCityEntityPositionSync);
        // Map open status is the one server-bound payload in the city map group.
        r.playToServer(MapOpenStatusC2S.TYPE,
                MapOpenStatusC2S.STREAM_CODEC,
                MapOpenStatusC2S::handle);
        // Surface chunk data is client-bound and forwarded by onSurfaceChunk.
        r.playToClient(SurfaceChunkS2C.TYPE,
                SurfaceChunkS2C.STREAM_CODEC,
                IVPayloads::onSurfaceChunk);
        LOGGER.info("✅ CITY ENTITY MAP SYSTEM packets registered successfully!");

        // ════════════════════════════════════════════════════════════════════════
        // MUSIC SYSTEM - Radio playback, animation & citizen dancing
        // ════════════════════════════════════════════════════════════════════════
        LOGGER.info("🟢 Registering MUSIC SYSTEM packets");
        // Radio playback, radio animation and citizen dance are client-bound. Disc insertion is
        // server-bound and self-handled.
        r.playToClient(RadioPlaybackS2C.TYPE, RadioPlaybackS2C.STREAM_CODEC, IVPayloads::onRadioPlayback);
        r.playToClient(RadioAnimationS2C.TYPE, RadioAnimationS2C.STREAM_CODEC, IVPayloads::onRadioAnimation);
        r.playToClient(CitizenDanceS2C.TYPE, CitizenDanceS2C.STREAM_CODEC, IVPayloads::onCitizenDance);
        r.playToServer(RadioInsertDiscC2S.TYPE, RadioInsertDiscC2S.STREAM_CODEC, RadioInsertDiscC2S::handle);
        LOGGER.info("✅ MUSIC SYSTEM packets registered successfully!");

        // Ghast Launcher + Star Dome System packets
        LOGGER.info("🚀 Registering GHAST LAUNCHER + STAR DOME packets");
        // Ghast launcher input and target setting are server-bound, each on a handler class's
        // handlePacket.
        r.playToServer(GhastLauncherInputC2S.TYPE, GhastLauncherInputC2S.STREAM_CODEC, GhastLauncherInputC2SHandler::handlePacket);
        r.playToServer(GhastTargetSetC2S.TYPE, GhastTargetSetC2S.STREAM_CODEC, GhastTargetSetC2SHandler::handlePacket);
        LOGGER.info("✅ GHAST LAUNCHER + STAR DOME packets registered successfully!");

        // Spotlight & Disco Ball packets
        LOGGER.info("🔦 Registering SPOTLIGHT & DISCO BALL packets");
        // Spotlight configuration, point setting, group sync and disco ball configuration are
        // server-bound and self-handled.
        r.playToServer(SpotlightConfigC2S.TYPE, SpotlightConfigC2S.STREAM_CODEC, SpotlightConfigC2S::handle);
        r.playToServer(SpotlightSetPointsC2S.TYPE, SpotlightSetPointsC2S.STREAM_CODEC, SpotlightSetPointsC2S::handle);
        r.playToServer(SpotlightSyncGroupC2S.TYPE, SpotlightSyncGroupC2S.STREAM_CODEC, SpotlightSyncGroupC2S::handle);
        r.playToServer(DiscoBallConfigC2S.TYPE, DiscoBallConfigC2S.STREAM_CODEC, DiscoBallConfigC2S::handle);
        LOGGER.info("✅ SPOTLIGHT & DISCO BALL packets registered successfully!");

        // Fridge System
        r.playToServer(OpenFridgeMenuC2S.TYPE, OpenFridgeMenuC2S.STREAM_CODEC, OpenFridgeMenuC2S::handle);

        // Security Terminal
        r.playToServer(SecurityTerminalPacket.TYPE,SecurityTerminalPacket.STREAM_CODEC, SecurityTerminalPacket::handle);
        // Defense Ministry
        r.playToServer(DefenseMinistryPacket.TYPE, DefenseMinistryPacket.STREAM_CODEC, DefenseMinistryPacket::handle);
        // Admin Safe Zones
        r.playToServer(AdminSafeZoneC2S.TYPE, AdminSafeZoneC2S.STREAM_CODEC, AdminSafeZoneC2S::handle);
        // Projector settings (optional payload)
        r.optional().playToServer(ProjectorSettingsC2S.TYPE, ProjectorSettingsC2S.STREAM_CODEC, ProjectorSettingsC2S::handle);
        // Reached only when the fridge, security terminal, defense ministry, safe zone and
        // projector registrations just above also returned. The projector payload alone goes
        // through r.optional(), which marks it as not required on the other side of the
        // connection.
        LOGGER.info("🎉 ALL NETWORK PACKETS REGISTERED SUCCESSFULLY!");
    }

    /**
     * Like every client-bound wrapper below, it checks FMLEnvironment.dist, which names the
     * physical side. In single-player the client and the integrated server share one process, so
     * the check passes there too.
     */
    private static void onCitizenDance(CitizenDanceS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleCitizenDance(p, ctx);
    }

    /**
     * Radio animation forwarder; on a dedicated server the call into IVPayloadsClient is skipped.
     */
    private static void onRadioAnimation(RadioAnimationS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRadioAnimation(p, ctx);
    }

    /**
     * Radio playback forwarder with the same client-distribution check.
     */
    private static void onRadioPlayback(RadioPlaybackS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRadioPlayback(p, ctx);
    }

    /**
     * Surface chunk forwarder; the payload reaches IVPayloadsClient unchanged, together with its
     * context.
     */
    private static void onSurfaceChunk(SurfaceChunkS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSurfaceChunk(p, ctx);
    }

    /**
     * City entity position forwarder for the map group, guarded by the distribution check.
     */
    private static void onCityEntityPositionSync(CityEntityPositionSyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleCityEntityPositionSync(p, ctx);
    }

    /**
     * Spy position forwarder; the spy map data forwarder follows it.
     */
    private static void onSpyPositionSync(SpyPositionSyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSpyPositionSync(p, ctx);
    }

    private static void onSpyMapData(SpyMapDataS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSpyMapData(p, ctx);
    }

    /**
     * Military terminal sync forwarder, passing the payload and context through unchanged.
     */
    private static void onMilitaryTerminalSync(MilitaryTerminalSyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMilitaryTerminalSync(p, ctx);
    }

    /**
     * Airport sync forwarder, active only on the client distribution.
     */
    private static void onAirportSync(AirportSyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleAirportSync(p, ctx);
    }

    /**
     * Server-bound, so there is no distribution check: the handler has to run on a dedicated
     * server as well. A new HireRestaurantWorkerC2SHandler is constructed per packet, so no
     * instance state carries between packets.
     */
    private static void onHireRestaurantWorker(HireRestaurantWorkerC2S msg, IPayloadContext ctx) {
        new HireRestaurantWorkerC2SHandler().handle(msg, ctx);
    }

    /**
     * Restaurant hire screen forwarder for the client.
     */
    private static void onOpenRestaurantHireScreen(OpenRestaurantHireScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenRestaurantHireScreen(p, ctx);
    }

    /**
     * Builds a fresh HireBankerC2SHandler on every call and hands it the payload and context.
     */
    private static void onHireBanker(HireBankerC2S msg, IPayloadContext ctx) {
        new HireBankerC2SHandler().handle(msg, ctx);
    }

    // ── Bank screen ───────────────────────────────────────────────────────────

    private static void onOpenPinScreen(OpenPinScreenS2C p, IPayloadContext ctx) {
        // PIN screen forwarder; runs only on the client distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenPinScreen(p, ctx);
    }

    private static void onOpenBankScreen(OpenBankScreenS2C p, IPayloadContext ctx) {
        // Bank screen forwarder, with the same guard.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenBankScreen(p, ctx);
    }

    // ── Court system ──────────────────────────────────────────────────────────

    private static void onOpenCustodyPanel(OpenCustodyPanelS2C p, IPayloadContext ctx) {
        // Custody panel forwarder for the court group.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCustodyPanel(p, ctx);
    }

    private static void onOpenDefenseStatement(OpenDefenseStatementS2C p, IPayloadContext ctx) {
        // Defense statement screen forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenDefenseStatement(p, ctx);
    }

    private static void onRequestCourtVerdict(RequestCourtVerdictS2C p, IPayloadContext ctx) {
        // Verdict request forwarder; the response comes back as the server-bound
        // CourtVerdictResponseC2S.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRequestCourtVerdict(p, ctx);
    }

    // ── Village trade ─────────────────────────────────────────────────────────

    private static void onOpenVillageTrade(OpenVillageTradeS2C p, IPayloadContext ctx) {
        // Village trade screen forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenVillageTrade(p, ctx);
    }

    // ── Law book ──────────────────────────────────────────────────────────────

    private static void onOpenCityLawBookScreen(OpenCityLawBookScreenS2C p, IPayloadContext ctx) {
        // City law book screen forwarder, separate from the country law book one below.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCityLawBookScreen(p, ctx);
    }

    private static void onOpenLawBookScreen(OpenLawBookScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenLawBookScreen(p, ctx);
    }

    // ── Judge sentencing & alliance court ─────────────────────────────────────

    private static void onOpenSentencingScreen(OpenSentencingScreenS2C p, IPayloadContext ctx) {
        // Sentencing screen forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenSentencingScreen(p, ctx);
    }

    private static void onOpenAllianceCourtScreen(OpenAllianceCourtScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenAllianceCourtScreen(p, ctx);
    }

    private static void onOpenCourtScreen(OpenCourtScreenS2C p, IPayloadContext ctx) {
        // Court screen forwarder, the last of the court group.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCourtScreen(p, ctx);
    }

    // ── Service Hire ──────────────────────────────────────────────────────────

    private static void onOpenPharmacyHireScreen(OpenPharmacyHireScreenS2C p, IPayloadContext ctx) {
        // Pharmacy hire screen forwarder; the hospital, firefighter and police versions follow the
        // same pattern.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenPharmacyHireScreen(p, ctx);
    }

    private static void onOpenHospitalHireScreen(OpenHospitalHireScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenHospitalHireScreen(p, ctx);
    }

    private static void onOpenFirefighterHireScreen(OpenFirefighterHireScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenFirefighterHireScreen(p, ctx);
    }

    private static void onOpenPoliceHireScreen(OpenPoliceHireScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenPoliceHireScreen(p, ctx);
    }

    private static void onOpenJobBoardScreen(OpenJobBoardScreenS2C p, IPayloadContext ctx) {
        // Job board screen forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenJobBoardScreen(p, ctx);
    }

    private static void onOpenDisplayScreen(OpenDisplayScreenS2C p, IPayloadContext ctx) {
        // Display screen forwarder for the camera group.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenDisplayScreen(p, ctx);
    }

    // ── UGC portrait ──────────────────────────────────────────────────────────

    private static void onPortraitImageUploaded(PortraitImageUploadedS2C p, IPayloadContext ctx) {
        // Forwards to PortraitImageUploadedS2CHandler instead of IVPayloadsClient, still only on
        // the client distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) PortraitImageUploadedS2CHandler.handle(p, ctx);
    }

    private static void onPortraitImageChunk(PortraitImageChunkS2C p, IPayloadContext ctx) {
        // Portrait image chunks go to PortraitImageChunkS2CHandler, again behind the distribution
        // check.
        if (FMLEnvironment.dist == Dist.CLIENT) PortraitImageChunkS2CHandler.handle(p, ctx);
    }

    private static void onOpenPortraitSelection(OpenPortraitSelectionS2C p, IPayloadContext ctx) {
        // Portrait selection screen forwarder, routed through IVPayloadsClient.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenPortraitSelection(p, ctx);
    }

    // ── Rental storage ────────────────────────────────────────────────────────

    private static void onRentalStorageMarkers(RentalStorageMarkersS2C p, IPayloadContext ctx) {
        // Rental storage marker forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRentalStorageMarkers(p, ctx);
    }

    private static void onRentalStorageAssignments(RentalStorageAssignmentsS2C p, IPayloadContext ctx) {
        // Rental storage assignments forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRentalStorageAssignments(p, ctx);
    }

    // ── Rental citizen ────────────────────────────────────────────────────────

    private static void onRentalCitizenPrompt(RentalCitizenPromptS2C p, IPayloadContext ctx) {
        // Rental citizen prompt forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRentalCitizenPrompt(p, ctx);
    }

    private static void onOpenRentalCitizenScreen(OpenRentalCitizenScreenS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenRentalCitizenScreen(p, ctx);
    }

    // ── Hire list snapshots ───────────────────────────────────────────────────

    private static void onAvailableCitizens(AvailableCitizensS2C p, IPayloadContext ctx) {
        // Available citizens list forwarder for the job assignment group.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleAvailableCitizens(p, ctx);
    }

    private static void onJobScreenCitizens(JobScreenCitizensS2C p, IPayloadContext ctx) {
        // Job screen citizens forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleJobScreenCitizens(p, ctx);
    }

    // ── Vehicle ───────────────────────────────────────────────────────────────

    private static void onVehicleDespawn(VehicleDespawnS2C p, IPayloadContext ctx) {
        // Vehicle despawn forwarder; the other vehicle forwarders below follow the same
        // client-only pattern.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehicleDespawn(p, ctx);
    }

    private static void onVehicleBlockUpdate(VehicleBlockUpdateS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehicleBlockUpdate(p, ctx);
    }

    private static void onVehicleSnapshotChunk(VehicleSnapshotChunkS2C p, IPayloadContext ctx) {
        // Vehicle snapshot chunk forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehicleSnapshotChunk(p, ctx);
    }

    private static void onVehicleSpawn(VehicleSpawnS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehicleSpawn(p, ctx);
    }

    private static void onVehicleSync(VehicleSyncS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehicleSync(p, ctx);
    }

    private static void onVehiclePlayerMount(VehiclePlayerMountS2C p, IPayloadContext ctx) {
        // Player mount forwarder for vehicles.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVehiclePlayerMount(p, ctx);
    }

    private static void onOpenVehicleControls(OpenVehicleControlsS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenVehicleControls(p, ctx);
    }

    // ── War ───────────────────────────────────────────────────────────────────

    private static void onSoldierProgress(SoldierProgressPacket msg, IPayloadContext ctx) {
        // Takes a SoldierProgressPacket, a type from the network package, and forwards it like the
        // S2C types.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSoldierProgress(msg, ctx);
    }

    private static void onRaidComplete(RaidCompletePacket msg, IPayloadContext ctx) {
        // Raid completion forwarder, also for a network-package type.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRaidComplete(msg, ctx);
    }

    private static void onConquestTargets(ConquestTargetsS2C p, IPayloadContext ctx) {
        // Conquest targets forwarder, the client-bound reply type to RequestConquestTargetsC2S.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleConquestTargets(p, ctx);
    }

    private static void onRaidProgress(RaidProgressS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRaidProgress(p, ctx);
    }

    private static void onAttackProgress(AttackProgressS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleAttackProgress(p, ctx);
    }

    private static void onConquestProgress(ConquestProgressS2C p, IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleConquestProgress(p, ctx);
    }

    private static void onRefugeeRequest(RefugeeRequestS2C p, IPayloadContext ctx) {
        // Refugee request forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRefugeeRequest(p, ctx);
    }

    private static void onReconData(ReconDataS2C p, IPayloadContext ctx) {
        // Recon data forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleReconData(p, ctx);
    }

    // ── Build tools ───────────────────────────────────────────────────────────

    private static void onPlaceVoxBuild(PlaceVoxBuildC2S msg, IPayloadContext ctx) {
        // Server-bound, so it is unguarded; a new PlaceVoxBuildC2SHandler handles each packet.
        new PlaceVoxBuildC2SHandler().handle(msg, ctx);
    }

    private static void onPlaceArchitecture(PlaceArchitectureC2S msg, IPayloadContext ctx) {
        // New PlaceArchitectureC2SHandler per packet, with no distribution check.
        new PlaceArchitectureC2SHandler().handle(msg, ctx);
    }

    private static void onSetPlayerColor(SetPlayerColorC2S msg, IPayloadContext ctx) {
        // New SetPlayerColorC2SHandler per packet, with no distribution check.
        new SetPlayerColorC2SHandler().handle(msg, ctx);
    }

    private static void onMarketplaceTransactionHistorySync(MarketplaceTransactionHistorySyncS2C p, IPayloadContext ctx) {
        // Transaction history forwarder for the marketplace.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMarketplaceTransactionHistorySync(p, ctx);
    }

    private static void onMarketplaceMyListingsSync(MarketplaceMyListingsSyncS2C p, IPayloadContext ctx) {
        // Own-listings forwarder for the marketplace.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMarketplaceMyListingsSync(p, ctx);
    }

    // ── S2C Handlers ─────────────────────────────────────────────────────────

    private static void onMarketplaceSyncData(final MarketplaceSyncDataS2C msg, final IPayloadContext ctx) {
        // Marketplace sync forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMarketplaceSyncData(msg, ctx);
    }

    private static void onStockExchangeSyncData(final StockExchangeSyncDataS2C msg, final IPayloadContext ctx) {
        // Stock exchange sync forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleStockExchangeSyncData(msg, ctx);
    }

    private static void onHeroHallSyncData(final HeroHallSyncDataS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleHeroHallSyncData(msg, ctx);
    }

    private static void onTaxOfficeSyncData(final TaxOfficeSyncDataS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleTaxOfficeSyncData(msg, ctx);
    }

    private static void onShowBuildPreview(final ShowBuildPreviewS2C msg, final IPayloadContext ctx) {
        // Build preview forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleShowBuildPreview(msg, ctx);
    }

    private static void onPlayerBalanceSync(final PlayerBalanceSyncS2C msg, final IPayloadContext ctx) {
        // The same client check as the one-line forwarders, written as a braced block.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            IVPayloadsClient.handlePlayerBalanceSync(msg, ctx);
        }
    }

    private static void onAllianceSync(final AllianceSyncS2C msg, final IPayloadContext ctx) {
        // Alliance sync goes to DiplomacySyncHandler, not IVPayloadsClient.
        if (FMLEnvironment.dist == Dist.CLIENT) DiplomacySyncHandler.handleAllianceSync(msg, ctx);
    }

    private static void onDiplomacySync(final DiplomacySyncS2C msg, final IPayloadContext ctx) {
        // Diplomacy sync also goes to DiplomacySyncHandler.
        if (FMLEnvironment.dist == Dist.CLIENT) DiplomacySyncHandler.handleDiplomacySync(msg, ctx);
    }

    private static void onReputationSync(final ReputationSyncS2C msg, final IPayloadContext ctx) {
        // Reputation sync goes to IVPayloadsClient, unlike the two diplomacy forwarders above.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleReputationSync(msg, ctx);
    }

    private static void onSyncVillageCenters(final SyncVillageCentersS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSyncVillageCenters(msg, ctx);
    }

    private static void onSyncChunkOwnership(final SyncChunkOwnershipS2C msg, final IPayloadContext ctx) {
        // Chunk ownership forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleSyncChunkOwnership(msg, ctx);
    }

    private static void onOpenCountrySellerScreen(final OpenCountrySellerScreenS2C msg, final IPayloadContext ctx) {
        // Country seller screen forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCountrySellerScreen(msg, ctx);
    }

    private static void onArtistPaintStart(final ArtistPaintStartS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleArtistPaintStart(msg, ctx);
    }

    private static void onImageGenResult(final ImageGenResultS2C msg, final IPayloadContext ctx) {
        // Image generation result forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleImageGenResult(msg, ctx);
    }

    private static void onRequestImageGen(final RequestImageGenS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRequestImageGen(msg, ctx);
    }

    private static void onMushroomCloud(final MushroomCloudS2C msg, final IPayloadContext ctx) {
        // Mushroom cloud forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMushroomCloud(msg, ctx);
    }

    private static void onChatBubble(final ChatBubbleS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleChatBubble(msg, ctx);
    }

    private static void onRequestScreenshot(final RequestScreenshotS2C msg, final IPayloadContext ctx) {
        // Screenshot request forwarder for vision chat.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRequestScreenshot(msg, ctx);
    }

    private static void onRequestOllamaChat(final RequestOllamaChatS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRequestOllamaChat(msg, ctx);
    }

    private static void onIntroSceneState(final IntroSceneStateS2C msg, final IPayloadContext ctx) {
        // Intro scene state goes to IntroSceneStateS2CHandler on the client distribution.
        if (FMLEnvironment.dist == Dist.CLIENT) IntroSceneStateS2CHandler.handle(msg, ctx);
    }

    // ── Handlers — Citizen Chat / NPC Voice ──────────────────────────────────

    private static void onCitizenChatC2S(final CitizenChatC2S msg, final IPayloadContext ctx) {
        // Server-bound and unguarded; a new CitizenChatC2SHandler is built for every chat packet.
        new CitizenChatC2SHandler().handle(msg, ctx);
    }

    private static void onNPCTextToSpeak(final NPCTextToSpeakS2C msg, final IPayloadContext ctx) {
        // NPC text-to-speak forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleNPCTextToSpeak(msg, ctx);
    }

    private static void onNPCTextResponse(final NPCTextResponseS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleNPCTextResponse(msg, ctx);
    }

    private static void onNPCAudio(final NPCAudioS2C msg, final IPayloadContext ctx) {
        // NPC audio forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleNPCAudio(msg, ctx);
    }

    // ── C2S Handlers — Voice Chat ────────────────────────────────────────────

    private static void onVoiceAudioC2S(final VoiceAudioC2S msg, final IPayloadContext ctx) {
        // Each voice audio packet gets a fresh VoiceAudioC2SHandler, with no distribution check
        // because it runs on the server.
        new VoiceAudioC2SHandler().handle(msg, ctx);
    }

    // ── S2C Handlers — Town Hall ─────────────────────────────────────────────

    private static void onTownHallSync(final TownHallSyncS2C msg, final IPayloadContext ctx) {
        // Town hall sync forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleTownHallSync(msg, ctx);
    }

    // ── S2C Handlers — Warehouse ─────────────────────────────────────────────

    private static void onWarehouseCitizens(final WarehouseCitizensS2C msg, final IPayloadContext ctx) {
        // Warehouse citizens forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleWarehouseCitizens(msg, ctx);
    }

    private static void onWarehouseSync(final WarehouseSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleWarehouseSync(msg, ctx);
    }

    // ── S2C Handlers — Villagers Home ────────────────────────────────────────

    private static void onVillagersHomeCandidates(final VillagersHomeCandidatesS2C msg, final IPayloadContext ctx) {
        // Villagers home candidates forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVillagersHomeCandidates(msg, ctx);
    }

    private static void onVillagersHomeSync(final VillagersHomeSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleVillagersHomeSync(msg, ctx);
    }

    // ── Handlers — Rancher ───────────────────────────────────────────────────

    private static void onRancherHireWorkerC2S(final RancherHireWorkerC2S msg, final IPayloadContext ctx) {
        // New RancherHireWorkerC2SHandler per packet.
        new RancherHireWorkerC2SHandler().handle(msg, ctx);
    }

    private static void onRancherBlockAvailableRanchers(final RancherBlockAvailableRanchersS2C msg, final IPayloadContext ctx) {
        // Available ranchers forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRancherBlockAvailableRanchers(msg, ctx);
    }

    private static void onRancherBlockSync(final RancherBlockSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleRancherBlockSync(msg, ctx);
    }

    // ── C2S Handlers — Builder ───────────────────────────────────────────────

    private static void onBuilderHireWorkerC2S(final BuilderHireWorkerC2S msg, final IPayloadContext ctx) {
        // New BuilderHireWorkerC2SHandler per packet.
        new BuilderHireWorkerC2SHandler().handle(msg, ctx);
    }

    // ── S2C Handlers — Builders Hut ─────────────────────────────────────────

    private static void onMaterialPriorityUpdate(final MaterialPriorityUpdateS2C msg, final IPayloadContext ctx) {
        // Material priority update forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMaterialPriorityUpdate(msg, ctx);
    }

    private static void onBuildersHutSync(final BuildersHutSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleBuildersHutSync(msg, ctx);
    }

    // ── S2C Handlers — Mine ──────────────────────────────────────────────────

    private static void onMineAvailableMiners(final MineAvailableMinersS2C msg, final IPayloadContext ctx) {
        // Available miners forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMineAvailableMiners(msg, ctx);
    }

    private static void onMineSync(final MineSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMineSync(msg, ctx);
    }

    // ── S2C Handlers — Lumberjack Hut ─────────────────────────────────────────

    private static void onLumberjackHutAvailableLumberjacks(final LumberjackHutAvailableLumberjacksS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleLumberjackHutAvailableLumberjacks(msg, ctx);
    }

    // ── Handlers — Lumberjack ────────────────────────────────────────────────

    private static void onLumberjackHireWorkerC2S(final LumberjackHireWorkerC2S msg, final IPayloadContext ctx) {
        // New LumberjackHireWorkerC2SHandler per packet.
        new LumberjackHireWorkerC2SHandler().handle(msg, ctx);
    }

    private static void onLumberjackHutSync(final LumberjackHutSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleLumberjackHutSync(msg, ctx);
    }

    private static void onLumberjackSync(final LumberjackSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleLumberjackSync(msg, ctx);
    }

    // ── S2C Handlers — Barracks ──────────────────────────────────────────────

    private static void onBarracksSoldiers(final BarracksSoldiersS2C msg, final IPayloadContext ctx) {
        // Barracks soldier list forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleBarracksSoldiers(msg, ctx);
    }

    private static void onBarracksSync(final BarracksSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleBarracksSync(msg, ctx);
    }

    // ── S2C Handlers — Transporter ───────────────────────────────────────────

    private static void onTransporterSync(final TransporterSyncS2C msg, final IPayloadContext ctx) {
        // Transporter sync forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleTransporterSync(msg, ctx);
    }

    private static void onTransporterOverlay(final TransporterOverlayS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleTransporterOverlay(msg, ctx);
    }

    // ── Handlers — Mine / Miner ──────────────────────────────────────────────

    private static void onMineHireWorkerC2S(final MineHireWorkerC2S msg, final IPayloadContext ctx) {
        // New MineHireWorkerC2SHandler per packet.
        new MineHireWorkerC2SHandler().handle(msg, ctx);
    }

    private static void onMinerSync(final MinerSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleMinerSync(msg, ctx);
    }

    // ── C2S Handlers — Farm ──────────────────────────────────────────────────

    private static void onFarmHireWorkerC2S(final FarmHireWorkerC2S msg, final IPayloadContext ctx) {
        // New FarmHireWorkerC2SHandler per packet.
        new FarmHireWorkerC2SHandler().handle(msg, ctx);
    }

    // ── S2C Handlers — Farm / Builder / Auto Sorter ──────────────────────────

    private static void onFarmAvailableFarmers(final FarmAvailableFarmersS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleFarmAvailableFarmers(msg, ctx);
    }

    private static void onFarmSync(final FarmSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleFarmSync(msg, ctx);
    }

    private static void onFarmPlotChunkSnapshot(final FarmPlotChunkSnapshotS2C msg, final IPayloadContext ctx) {
        // Farm plot chunk snapshot forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleFarmPlotChunkSnapshot(msg, ctx);
    }

    private static void onFarmerSync(final FarmerSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleFarmerSync(msg, ctx);
    }

    private static void onBuilderSync(final BuilderSyncS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleBuilderSync(msg, ctx);
    }

    private static void onAutoSorterSync(final AutoSorterSyncS2C msg, final IPayloadContext ctx) {
        // Auto sorter sync forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleAutoSorterSync(msg, ctx);
    }

    // ── Crossworld Sync ────────────────────────────────────────────────────

    private static void onCrossworldTransferPreview(final CrossworldTransferPreviewS2C msg, final IPayloadContext ctx) {
        // Crossworld transfer preview forwarder.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleCrossworldTransferPreview(msg, ctx);
    }

    private static void onOpenCrossworldPortal(final OpenCrossworldPortalS2C msg, final IPayloadContext ctx) {
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCrossworldPortal(msg, ctx);
    }

    private static void onOpenCrossworldActivation(final OpenCrossworldActivationS2C msg, final IPayloadContext ctx) {
        // Crossworld activation screen forwarder, the last of the client-bound wrappers.
        if (FMLEnvironment.dist == Dist.CLIENT) IVPayloadsClient.handleOpenCrossworldActivation(msg, ctx);
    }
}
