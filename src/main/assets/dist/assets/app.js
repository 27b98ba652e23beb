// The dashboard: shows /api/status and drives the node's own routes.
const $ = (id) => document.getElementById(id);

async function api(path, body) {
  const options = body === undefined ? {} : { method: "POST", headers: { "Content-Type": "application/json" }, body: JSON.stringify(body) };
  const response = await fetch(path, options);
  return response.json();
}

function fill(list, rows) {
  list.replaceChildren(...rows.flatMap(([name, value]) => {
    const dt = document.createElement("dt");
    const dd = document.createElement("dd");
    dt.textContent = name;
    dd.textContent = value ?? "—";
    return [dt, dd];
  }));
}

function show(message) {
  $("message").textContent = message;
}

function uptime(seconds) {
  return `${Math.floor(seconds / 3600)}h ${Math.floor(seconds / 60) % 60}m ${seconds % 60}s`;
}

async function refresh() {
  let s;
  try {
    s = await api("/api/status");
  } catch (e) {
    $("state").textContent = "Unreachable";
    return;
  }
  $("state").textContent = s.node_state;
  $("state").className = s.is_contributing ? "badge on" : "badge";
  fill($("node"), [
    ["Node id", s.node_id],
    ["Operator", s.operator_account],
    ["Balance", `${s.credits_balance.toFixed(2)} CR`],
    ["Session credits", `${s.session_credits_earned.toFixed(2)} CR`],
    ["Uptime", uptime(s.uptime_seconds)],
  ]);
  fill($("device"), [
    ["Cores", `${s.cpu_allocated_threads} of ${s.cpu_cores}`],
    ["CPU", `${s.cpu_name} (${s.cpu_load_pct}%)`],
    ["RAM", `${s.ram_used_gb} / ${s.ram_total_gb} GB`],
    ["Battery", `${s.battery_level_pct}%${s.is_charging ? " (charging)" : ""}`],
    ["Temperature", `${s.temperature_c} °C`],
    ["Network", s.network_type],
  ]);
  fill($("mesh"), [
    ["Seed", s.seed_connected ? "Connected" : "Disconnected"],
    ["Completed jobs", s.completed_jobs],
    ["Failed jobs", s.failed_jobs],
    ["Reliability", `${s.reliability_pct.toFixed(1)}%`],
    ["Active nodes", s.network_stats.active_nodes_count],
    ["Grid VRAM", `${s.network_stats.total_grid_vram_gb} GB`],
  ]);
  const job = s.active_job;
  $("active-job").textContent = job ? `${job.job_id}: ${job.prompt_preview} (${job.budget_credits} CR budget, since ${job.started_at})` : "None";
  $("history").replaceChildren(...s.job_history.map((item) => {
    const tr = document.createElement("tr");
    for (const value of [item.job_id, item.job_type, item.duration, item.credits_earned, item.status, item.finished_at]) {
      const td = document.createElement("td");
      td.textContent = value;
      tr.append(td);
    }
    return tr;
  }));
  const m = s.model_sync;
  fill($("model"), [
    ["Model", `${m.model_name} ${m.model_version}`],
    ["Status", m.status],
    ["Downloaded", `${(m.downloaded_bytes / 1048576).toFixed(1)} of ${(m.total_bytes / 1048576).toFixed(1)} MiB`],
  ]);
  $("model-progress").value = m.progress_pct;
  if (document.activeElement !== $("threads")) $("threads").value = s.cpu_allocated_threads;
  if (document.activeElement !== $("operator")) $("operator").value = s.operator_account;
}

async function loadPolicy() {
  const { policy } = await api("/api/settings/mobile-policy");
  for (const element of $("policy-form").elements) {
    if (element.name) element.value = policy[element.name];
  }
}

$("toggle").onclick = async () => {
  const r = await api("/api/node/toggle", {});
  show(`Node: ${r.node_state}`);
  refresh();
};

$("threads-form").onsubmit = async (event) => {
  event.preventDefault();
  const r = await api("/api/node/threads", { threads: Number($("threads").value) });
  show(r.success ? `CPU threads: ${r.allocated_threads}` : r.error);
  refresh();
};

$("operator-form").onsubmit = async (event) => {
  event.preventDefault();
  const r = await api("/api/operator", { operator_account: $("operator").value });
  show(`Operator: ${r.operator_account}`);
  refresh();
};

$("policy-form").onsubmit = async (event) => {
  event.preventDefault();
  const form = $("policy-form").elements;
  const r = await api("/api/settings/mobile-policy", {
    network_policy: form.network_policy.value,
    power_policy: form.power_policy.value,
    min_battery_floor_pct: Number(form.min_battery_floor_pct.value),
    max_thermal_limit_c: Number(form.max_thermal_limit_c.value),
  });
  show(`Policy saved: ${r.policy.network_policy}, ${r.policy.power_policy}, floor ${r.policy.min_battery_floor_pct}%, limit ${r.policy.max_thermal_limit_c} °C`);
  refresh();
};

$("model-sync").onclick = async () => {
  const r = await api("/api/model/sync", {});
  show(r.message);
  refresh();
};

$("update-check").onclick = async () => {
  show("Checking for updates…");
  const r = await api("/api/updates/check", {});
  show(r.release_notes ? `${r.status} ${r.release_notes}` : r.status);
};

$("update-apply").onclick = async () => {
  show("Downloading update…");
  const r = await api("/api/updates/apply", {});
  show(r.status);
};

refresh();
loadPolicy();
setInterval(refresh, 3000);
