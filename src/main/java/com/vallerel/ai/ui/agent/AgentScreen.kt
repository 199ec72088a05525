/*
 * Shows a scrolling list of agents and gates each one by the signed-in account's plan. The account
 * flow from AccountStore is collected as state, and its plan name is ranked by planLevel. Each
 * agent's required plan is ranked the same way, and an agent is usable only when the account's
 * rank is at least the agent's. The chosen agent id is kept locally to mark the selected card and
 * is passed out through onAgentSelected, while the bottom button forwards to onSettings.
 */
package com.vallerel.ai.ui.agent

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.vallerel.ai.tr
import com.vallerel.ai.network.AccountStore

/**
 * List order is display order. Each requiredPlan must be a name planLevel knows, or it ranks as
 * free. The list is built on every read, so the titles come from tr in the current language.
 */
private val agents get() = listOf(
    AgentDefinition(
        id = "research",
        title = tr("research_agent"),
        description = "تحقیق چندمرحله‌ای، بررسی اطلاعات و تهیه جمع‌بندی ساختاریافته.",
        requiredPlan = "free",
    ),
    AgentDefinition(
        id = "coding",
        title = tr("coding_agent"),
        description = "تحلیل کد، پیدا کردن خطاها و کمک به حل مسائل برنامه‌نویسی.",
        requiredPlan = "basic",
    ),
    AgentDefinition(
        id = "writing",
        title = tr("writing_agent"),
        description = "تولید، بازنویسی و بهبود متن با توجه به هدف و سبک موردنظر.",
        requiredPlan = "basic",
    ),
    AgentDefinition(
        id = "data",
        title = tr("data_agent"),
        description = "تحلیل داده، استخراج الگوها و ارائه نتایج قابل فهم.",
        requiredPlan = "pro",
    ),
    AgentDefinition(
        id = "task",
        title = tr("task_agent"),
        description = "مدیریت و اجرای فرایندهای چندمرحله‌ای با استفاده از ابزارهای مجاز.",
        requiredPlan = "premium",
    ),
)

// Ranks a plan name; unknown plans rank the same as the free plan.
private fun planLevel(plan: String): Int {
    // Lowercasing makes the match case-insensitive, so "Basic" or "PRO" from an account rank 2 and
    // 3 like their lowercase forms.
    return when (plan.lowercase()) {
        "basic" -> 2
        "pro" -> 3
        "premium" -> 4
        else -> 1
    }
}

@Composable
fun AgentScreen(
    modifier: Modifier = Modifier,
    onSettings: () -> Unit = {},
    onAgentSelected: (String) -> Unit = {},
) {
    // Collecting the flow as state recomposes the screen whenever the stored account changes, so
    // plan gates update without any action on this screen.
    val account by AccountStore.account.collectAsState()
    // A null account is treated as the free plan, which gives level 1.
    val currentPlan = account?.plan ?: "free"
    val currentLevel = planLevel(currentPlan)
    // Starts as null, so no card shows as selected at first. This state lives only while the
    // composable stays in the composition, and the caller learns of a choice only through
    // onAgentSelected.
    var selectedAgentId by remember { mutableStateOf<String?>(null) }

    LazyColumn(
        modifier = modifier
            .fillMaxSize()
            .padding(20.dp),
        contentPadding = PaddingValues(bottom = 30.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        item {
            Text(
                tr("agents"),
                style = MaterialTheme.typography.headlineMedium,
            )
        }

        item {
            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text(
                        "پلن فعلی",
                        style = MaterialTheme.typography.labelLarge,
                    )
                    // The first letter is capitalised for display only, so "pro" shows as "Pro".
                    // Ranking still goes through planLevel, which lowercases.
                    Text(
                        currentPlan.replaceFirstChar { it.uppercase() },
                        style = MaterialTheme.typography.titleLarge,
                        color = Color(0xFF39FF14),
                    )
                    Text(
                        "Agentها از مدل‌ها و ابزارهای مجاز پلن شما استفاده خواهند کرد.",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
        }

        item {
            Text(
                "Agentهای موجود",
                style = MaterialTheme.typography.headlineSmall,
            )
        }

        // Each read of agents rebuilds the list, so size and the indexed lookup each build a fresh
        // list. Indexes still line up because the order is fixed.
        items(agents.size) { index ->
            val agent = agents[index]
            val requiredLevel = planLevel(agent.requiredPlan)
            // For example, a basic account has level 2 and the data agent needs pro, which is
            // level 3. Because 2 >= 3 is false, that card is locked, while a premium account at
            // level 4 unlocks every agent.
            val available = currentLevel >= requiredLevel
            val selected = selectedAgentId == agent.id

            ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    horizontalAlignment = Alignment.Start,
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.Top,
                    ) {
                        // A locked agent's title uses the muted variant colour so it stands apart
                        // from usable ones.
                        Text(
                            agent.title,
                            style = MaterialTheme.typography.titleMedium,
                            color = if (available) {
                                MaterialTheme.colorScheme.onSurface
                            } else {
                                MaterialTheme.colorScheme.onSurfaceVariant
                            },
                        )
                        // The chip is disabled and its click does nothing, so it only acts as a
                        // status label. Its text checks availability before selection, so a
                        // selected agent whose plan rank later drops shows the required-plan
                        // label.
                        AssistChip(
                            onClick = {},
                            label = {
                                Text(
                                    if (!available) "نیازمند ${agent.requiredPlan}"
                                    else if (selected) "انتخاب شده"
                                    else "فعال",
                                )
                            },
                            enabled = false,
                        )
                    }

                    Text(
                        agent.description,
                        style = MaterialTheme.typography.bodyMedium,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )

                    // The button is enabled only when available, so a selection can be made only
                    // for an agent the current plan allows. The click first records the id locally
                    // and then notifies the caller.
                    Button(
                        onClick = {
                            selectedAgentId = agent.id
                            onAgentSelected(agent.id)
                        },
                        enabled = available,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Text(
                            when {
                                // Here selection is checked before availability, unlike the chip.
                                // A selected agent that becomes locked keeps the selected text on
                                // a disabled button.
                                selected -> "Agent انتخاب شده"
                                available -> "انتخاب Agent"
                                else -> "برای پلن فعلی در دسترس نیست"
                            }
                        )
                    }
                }
            }
        }

        item {
            // This is the only way out to settings from here, and it calls onSettings directly.
            OutlinedButton(
                onClick = onSettings,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text("آیندهٔ نزدیک: در این بخش")
            }
        }
    }
}
